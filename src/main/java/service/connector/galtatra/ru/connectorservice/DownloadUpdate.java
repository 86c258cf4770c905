/*
 * Checks an FTP server for a newer build and downloads it on a background thread. It logs in,
 * fetches the version descriptor android.xml into Downloads and parses it. When the version checks
 * pass, it fetches the file named by the descriptor's Path into a per-version folder. Every
 * outcome, errors included, is sent as text through publishProgress; onProgressUpdate routes it to
 * the UpdateSettings handler on the main thread. onPostExecute hands that handler the downloaded
 * file, or null.
 */
package service.connector.galtatra.ru.connectorservice;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import ru.galtatra.dcupdater.config.VersionConfigModel;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Version;

class DownloadUpdate extends AsyncTask<SettingsFTP, Object, File> {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Receives progress and the result; when null, both go unreported.
     */
    private final UpdateSettings updateSettings;
    public static final String FILE_VERSION = "android.xml";

    public DownloadUpdate(UpdateSettings updateSettings) {
        this.updateSettings = updateSettings;
    }

    /**
     * Callbacks for progress text with no buttons, two button labels or an array of labels, and
     * for the final file.
     */
    public interface IAsynHandler {
        public void OnProgress(String message);

        public void OnProgress(String message, String positiveButton, String negativeButton);

        public void OnProgress(String message, String[] buttons);

        public void OnDone(File fileUpdate);
    }

    @Override
    protected File doInBackground(SettingsFTP... settingsFTPS) {
        // Only the first settings object is used.
        return downloadVersionFile(settingsFTPS[0]);
    }

    private File downloadVersionFile(SettingsFTP settingsFTPService){


        FTPClient ftpClient = new FTPClient();
        // Caps connecting at 5000 ms; no timeout is set for transfers.
        ftpClient.setConnectTimeout(5000);
        File dirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File currentUpdate = null;
        try {
            ftpClient.connect(settingsFTPService.getAddress());
            int reply = ftpClient.getReplyCode();
            // The reply code is checked before login, and a non-positive greeting goes to the
            // IOException path.
            if (FTPReply.isPositiveCompletion(reply)) {
                // A missing or empty login or password each falls back to "anonymous".
                String login = Utils.isNullOrEmpty(settingsFTPService.getLogin()) ? "anonymous" : settingsFTPService.getLogin();
                String password = Utils.isNullOrEmpty(settingsFTPService.getPassword()) ? "anonymous" :settingsFTPService.getPassword();
                ftpClient.login(login, password);
                // Binary mode keeps the package bytes unaltered, and passive mode has the client
                // open the data connections.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();

                // save the version file to the Downloads directory
                String filepath = dirDownload.getPath() + File.separator +FILE_VERSION;

                try(OutputStream outputStream = new FileOutputStream(filepath)) {
                    // A failed transfer leaves an empty or partial file, so it is deleted, and the
                    // existence check below turns that into the connection error.
                    if (!ftpClient.retrieveFile(FILE_VERSION, outputStream)) new File(filepath).delete();
                }

                File versionFile = new File(filepath);
                if (!versionFile.exists()){
                    throw new IOException("Exception in connecting to FTP Server");
                } else {
                    VersionConfigModel configModel = VersionConfigModel.parse(new FileInputStream(versionFile));
                    // A download is attempted only when parsing gave a model with a non-empty Path
                    // and both compareVersions checks pass, one against the all-zero version and
                    // one against the fixed version string.
                    if (configModel != null && !Utils.isNullOrEmpty(configModel.Path)
                            && Version.compareVersions(configModel.Version, "0.0.0.0") > 0
                            && Version.compareVersions("2.0.12.3", configModel.Version) < 0) {
                        File fileLoad = new File(dirDownload + File.separator + configModel.Version + File.separator + new File(configModel.Path).getName());
                        // When Path embeds the FTP address, everything up to and including it is
                        // cut off to get the server path. For example, address "host" and Path
                        // "xhost/a/b.apk" give indexOf 1 and length 4, so substring(5) =
                        // "/a/b.apk".
                        String path = configModel.Path.contains(settingsFTPService.getAddress()) ? configModel.Path.substring(settingsFTPService.getAddress().length() + configModel.Path.indexOf(settingsFTPService.getAddress())) : configModel.Path;
                        // An existing copy is deleted, so the file is always fetched anew.
                        if (fileLoad.exists()) fileLoad.delete();
                        currentUpdate = updateDialog(ftpClient, path, fileLoad, configModel.Version);
                    } else if (configModel != null) {
                        publishProgress("Обновление не требуется, версия на сервере " + configModel.Version);
                    } else {
                        publishProgress("Ошибка файла версии");
                    }
                }
            } else {
                throw new IOException("Exception in connecting to FTP Server");
            }

        } catch (Exception e) {
            // Any failure, including the IOExceptions above, becomes a progress message, and the
            // result stays null.
            publishProgress(e.getMessage());
        }
        finally {
            try {
                // Disconnect runs on every path, failures included.
                ftpClient.disconnect();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return currentUpdate;
    }

    private File updateDialog(final FTPClient ftpClient, String remoteFilePath, File fileLoad, String newVersion) throws Exception {

        String msg = "Найдена версия новее. Будет скачана новая версия " + newVersion ;
        publishProgress(msg);
        // Creates the per-version folder that the FileOutputStream below needs.
        fileLoad.getParentFile().mkdirs();

        if (!fileLoad.exists()) {
            try(OutputStream outputStream = new FileOutputStream(fileLoad)) {
                // As with the version file, a failed retrieval deletes the output, so
                // installMessage reports that no file was found.
                if (!ftpClient.retrieveFile(remoteFilePath, outputStream)) fileLoad.delete();
            }
        }
        return installMessage( fileLoad);
    }

    private File installMessage(File file) throws Exception {

        File res = null;
        // The file is returned only when it exists after the download; otherwise null goes on to
        // onPostExecute.
        if (file != null && file.exists()) {
            String msg = "Файл " + file.getName() + " загружен, для установки требуется нажать кнопку \"" + AndroidContextProvider.getInstance().getContext().getResources().getString(R.string.update_service) + "\" в основном меню";
            res = file;
            publishProgress(msg);

        } else {
            publishProgress("Не найдено файла для установки");
        }
        return res;
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (updateSettings != null) {
            // The argument count picks the overload: 1 is a plain message, 2 a message and a
            // button array, 3 a message and two button labels. Every call in this class sends one
            // string.
            switch (args.length) {
                case 1: {
                    updateSettings.OnProgress((String) args[0]);
                    break;
                }
                case 2: {
                    updateSettings.OnProgress((String) args[0], (String[]) args[1]);
                    break;
                }
                case 3: {
                    updateSettings.OnProgress((String) args[0], (String) args[1], (String) args[2]);
                    break;
                }
                default: {
                    updateSettings.OnProgress("Unknown message");
                }
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Runs on the main thread after doInBackground; the file is null on any failure or when no
        // update is needed.
        if (updateSettings != null)
            updateSettings.OnDone(file);
    }
}
