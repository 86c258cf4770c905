package service.connector.galtatra.ru.connectorservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19 and 20: an update downloaded from the FTP server and installed, from MainActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static {
        System.setProperty("java.specification.vendor", "The Android Project");
    }

    private static final String APK = "DCAndroidService-2.0.13.0.apk";
    /**
     * These bytes are not a real package; the install outcome is injected by deliverInstallResult
     * and never computed from them.
     */
    private static final byte[] APK_BYTES = "PK apk body".getBytes(StandardCharsets.UTF_8);
    /**
     * Action of the intent MainActivity gives its installer session as status receiver; it must
     * match for the lookup in deliverInstallResult.
     */
    private static final String INSTALLED_ACTION = "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED";
    private static File ftpRoot;
    private static FtpServer server;

    /** The update server: user update/secret, android.xml at the top, the package under apk/. */
    @BeforeClass
    public static void startFtp() throws Exception {
        ftpRoot = Files.createTempDirectory("ftp").toFile();
        // The package sits under apk/, so the paths in android.xml point there.
        new File(ftpRoot, "apk").mkdir();
        Files.write(new File(ftpRoot, "apk/" + APK).toPath(), APK_BYTES);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("update");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.getPath());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @AfterClass
    public static void stopFtp() {
        server.stop();
    }

    @Test
    public void downloadsNewerVersion() throws Exception {
        // The path is given here as a full ftp URL; the other tests use a path relative to the
        // server root.
        serve("<Root><Version>2.0.13.0</Version><Path>ftp://127.0.0.1/apk/" + APK + "</Path><Name>" + APK + "</Name></Root>");
        grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        download(main, "127.0.0.1");

        // Saved under a folder named after the version.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.0.13.0/" + APK);
        assertArrayEquals(APK_BYTES, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), prefs().getString(MainActivity.updateFile, null));
        // Indexes 0 and 1 are the first dialogs of this test: the newer-version notice, then the
        // downloaded notice.
        assertEquals("Найдена версия новее. Будет скачана новая версия 2.0.13.0", message(0));
        assertEquals("Файл " + APK + " загружен, для установки требуется нажать кнопку \"Install update\" в основном меню", message(1));
        // The settings are kept: the screen opens again with them.
        assertEquals("127.0.0.1", ((EditText) openDownloadScreen(main).findViewById(R.id.editFTPAddress)).getText().toString());
    }

    @Test
    public void downloadErrors() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonDownloadSettings).performClick();
        // Without storage permission, the first click only reports it and asks for
        // WRITE_EXTERNAL_STORAGE.
        assertTrue(lastMessage().startsWith("У приложения нет прав доступа к папке "));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        grantStorage();
        // A stale path from an earlier download, which a server with no newer version must clear.
        prefs().edit().putString(MainActivity.updateFile, "/earlier/" + APK).commit();
        serve("<Root><Version>2.0.12.3</Version><Path>apk/" + APK + "</Path><Name>" + APK + "</Name></Root>");
        download(main, "127.0.0.1");
        assertEquals("Обновление не требуется, версия на сервере 2.0.12.3", lastMessage());
        assertNull(prefs().getString(MainActivity.updateFile, null));

        // Cut-off XML gives the version-file error.
        serve("<Root><Version>2.0.13.0</Version><Path>apk/");
        download(main, "127.0.0.1");
        assertEquals("Ошибка файла версии", lastMessage());

        // Nothing listens on FTP's port there.
        download(main, "127.0.0.2");
        // The exception text goes into the dialog; it is also the assertion's failure message.
        assertTrue(lastMessage(), lastMessage().contains("refused"));
    }

    @Test
    public void installsDownloadedUpdate() throws Exception {
        serve("<Root><Version>2.0.13.0</Version><Path>apk/" + APK + "</Path><Name>" + APK + "</Name></Root>");
        grantStorage();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        download(controller.get(), "127.0.0.1");
        // Counted so the test can show that the install click opens no dialog of its own.
        int dialogs = ShadowDialog.getShownDialogs().size();

        controller.get().findViewById(R.id.buttonUpdateService).performClick();

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("Done. INSTALL_SUCCEEDED", deliverInstallResult(controller, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED"));
    }

    @Test
    public void installErrors() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button install = controller.get().findViewById(R.id.buttonUpdateService);
        // No path is stored in preferences yet, so this gives the no-file message.
        install.performClick();
        assertEquals("Нет файла для обновления", lastMessage());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File other = new File(downloads, "other.apk");
        Files.write(other.toPath(), APK_BYTES);
        prefs().edit().putString(MainActivity.updateFile, other.getPath()).commit();
        install.performClick();
        // Storage permission is checked before install permission.
        assertTrue(lastMessage().startsWith("У приложения нет прав к папке "));

        grantStorage();
        install.performClick();
        assertEquals("У приложения нет прав на установку обновления. Приложение можно установить через Explore " + other, lastMessage());
        // Without install permission, the file is named in the message and security settings are
        // opened.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        install.performClick();
        // With both permissions, other.apk is refused: the message says no file was found, the
        // file is deleted and no session is opened.
        assertEquals("Не найдено файла для установки", lastMessage());
        assertFalse(other.exists());
        assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        File apk = new File(downloads, APK);
        Files.write(apk.toPath(), APK_BYTES);
        prefs().edit().putString(MainActivity.updateFile, apk.getPath()).commit();
        install.performClick();
        // The package's own name gets a session; a failure status comes back as a Fail. message.
        assertEquals("Fail. INSTALL_FAILED_INVALID_APK", deliverInstallResult(controller, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INVALID_APK"));
    }

    /**
     * Plays the package installer: one session was opened, and its end goes to the status receiver that
     * MainActivity committed with it; the system then hands that intent to MainActivity.
     */
    private static String deliverInstallResult(ActivityController<MainActivity> controller, int status, String message) throws Exception {
        // Exactly one session must exist: the one the click opened.
        assertEquals(1, app().getPackageManager().getPackageInstaller().getAllSessions().size());
        Intent installed = new Intent(app(), MainActivity.class).setAction(INSTALLED_ACTION);
        // Rebuilt with the same component and action; FLAG_NO_CREATE returns MainActivity's
        // existing PendingIntent only if it also used request code 0, and null if it made none.
        PendingIntent receiver = PendingIntent.getActivity(app(), 0, installed, PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent adds the status extras the installer would send.
        receiver.send(app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        // Robolectric records the launch instead of delivering it; newIntent hands it to the
        // running activity, and idling runs what that posts.
        controller.newIntent(shadowOf(app()).getNextStartedActivity());
        shadowOf(getMainLooper()).idle();
        return lastMessage();
    }

    /** Download pressed on the main screen, the address, login and password entered, Download pressed there. */
    private static void download(MainActivity main, String address) throws InterruptedException {
        UpdateSettings screen = openDownloadScreen(main);
        ((EditText) screen.findViewById(R.id.editFTPAddress)).setText(address);
        ((EditText) screen.findViewById(R.id.editTextFTPLogin)).setText("update");
        ((EditText) screen.findViewById(R.id.editTextFTPPassword)).setText("secret");
        Button button = screen.findViewById(R.id.buttonDownloadUpdate);
        button.performClick();
        // The button is disabled while the download runs and enabled again at the end; that is the
        // only signal of completion.
        assertFalse(button.isEnabled());
        // Waits up to 20 s, idling the main looper every 10 ms so results posted from the download
        // thread are handled.
        for (long end = System.currentTimeMillis() + 20000; !button.isEnabled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        assertEquals("Download", button.getText().toString());
    }

    private static UpdateSettings openDownloadScreen(MainActivity main) {
        main.findViewById(R.id.buttonDownloadSettings).performClick();
        // The started intent, not the click, is what opens the screen.
        return Robolectric.buildActivity(UpdateSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void serve(String androidXml) throws Exception {
        // Overwrites the file the server hands out on its next request.
        Files.write(new File(ftpRoot, "android.xml").toPath(), androidXml.getBytes(StandardCharsets.UTF_8));
    }

    private static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static SharedPreferences prefs() {
        // The preference file in which MainActivity keeps updateFile.
        return app().getSharedPreferences(MainActivity.settingsId, Context.MODE_PRIVATE);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String message(int index) {
        Dialog dialog = ShadowDialog.getShownDialogs().get(index);
        // Reads the standard message view of an AlertDialog; the index counts the dialogs shown in
        // this test.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String lastMessage() {
        // Throws when no dialog has been shown.
        return message(ShadowDialog.getShownDialogs().size() - 1);
    }
}
