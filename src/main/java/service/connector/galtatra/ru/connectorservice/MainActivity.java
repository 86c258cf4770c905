/*
 * Main screen of the connector app: it starts and stops BackgroundService, opens the settings and
 * settings-download screens, exports logs to an address the user enters, and installs an update
 * APK. The static serviceRunning flag is the shared state. It is refreshed from the HTTP server's
 * stopped state in onCreate, onRestart and onResume, and set from status broadcasts caught by
 * ServiceIntentReceiver; enableButtons turns it into which of Start and Stop is enabled. onCreate
 * also accepts ACTION_SEND intents whose text asks to start or stop the service. The update path
 * runs Update, which checks storage and install permissions, then install and
 * addApkToInstallSession stream the APK into a PackageInstaller session whose result comes back as
 * an intent handled in onNewIntent.
 */
package service.connector.galtatra.ru.connectorservice;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.AndroidUtils;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Action set on the intent that the install session's PendingIntent reopens this activity
     * with; onNewIntent uses it to tell install results from other intents.
     */
    private static final String PACKAGE_INSTALLED_ACTION = "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED";
    private Button buttonStart, buttonStop;
    private Button buttonEditSettings;
    private Button buttonExportLog;
    /**
     * Static and atomic, so every instance of this activity and its receiver read and write one
     * flag; true means the service was last seen running.
     */
    static AtomicBoolean serviceRunning = new AtomicBoolean(false);
    ServiceIntentReceiver receiver;
    /**
     * Built once in onCreate and reused for every start and stop, so both target the same
     * BackgroundService component.
     */
    Intent serviceIntent;
    private Button buttonDownloadSettings;
    private Button buttonUpdate;

    /**
     * Name of the preferences file, and below it the key in that file, under which Update expects
     * the full path of the update APK.
     */
    public static final String settingsId = "service.connector.galtatra.ru.connectorservice";
    public static final String updateFile = "updateFile";

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 101;

    /**
     * Receives the service status broadcasts while this activity exists; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    class ServiceIntentReceiver extends BroadcastReceiver {
        private final String LOG_TAG = ServiceIntentReceiver.class.getSimpleName();

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(LOG_TAG, "ServiceIntentReceiver received Intent with action: " + intent.getAction());
            if (context.getString(R.string.status_update_service_intent).equals(intent.getAction())) {
                Log.d(LOG_TAG, "Intent status_update_service_intent received!");
                String status = intent.getStringExtra("Status");

                // Only the exact running-status string sets the flag true; any other status value
                // sets it false.
                if (status.equals(getString(R.string.service_status_running))) {
                    serviceRunning.set(true);
                } else {
                    serviceRunning.set(false);
                }

                // A receiver registered with registerReceiver runs on the main thread, so the
                // buttons can be updated directly here.
                enableButtons();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stores the application context in the shared provider before anything else runs, because
        // install later takes its context from there.
        AndroidContextProvider.getInstance().setContext(getApplicationContext());
        super.onCreate(savedInstanceState);

        // экран не засыпает
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        buttonStart = findViewById(R.id.startServiceButton);
        buttonStop = findViewById(R.id.stopServiceButton);
        // Called as soon as Start and Stop are found, since enableButtons touches only those two;
        // at this point it shows whatever value the static flag already holds.
        enableButtons();
        buttonEditSettings = findViewById(R.id.editSettingsButton);
        buttonExportLog = findViewById(R.id.editExportLogToEmail);
        buttonDownloadSettings = findViewById(R.id.buttonDownloadSettings);
        buttonUpdate = findViewById(R.id.buttonUpdateService);

        buttonStart.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonEditSettings.setOnClickListener(this);
        buttonExportLog.setOnClickListener(this);
        buttonDownloadSettings.setOnClickListener(this);
        buttonUpdate.setOnClickListener(this);

        serviceIntent = new Intent(getApplicationContext(), BackgroundService.class);

        // Reads the saved configuration into a fresh parameters object only to learn the
        // connection type; for a COM connection USB permission is requested here.
        ServiceParameters params = new ServiceParameters();
        AndroidUtils.readConfig(params);
        if (params.getConnection() == DeviceParameters.Connection.COM) {
            AndroidUtils.getUSBPermission();
        }

        // создание receiver'а
        receiver = new ServiceIntentReceiver();
        // Listens for the status broadcasts that update serviceRunning; it must be unregistered in
        // onDestroy, or the receiver outlives the activity.
        registerReceiver(receiver, new IntentFilter(getString(R.string.status_update_service_intent)));

        // обработка входящего Intent'a
        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();
        Log.v(LOG_TAG, "receivedAction = " + receivedAction);
        // Another app can start or stop the service by sending ACTION_SEND with EXTRA_TEXT equal
        // to one of two string resources; any other text is only logged.
        if (receivedAction != null && receivedAction.equals(Intent.ACTION_SEND)) {
            if (getString(R.string.external_start_service).equals(receivedIntent.getStringExtra(Intent.EXTRA_TEXT))) {
                Log.d(LOG_TAG, "SEND Intent external_start_service received!");
                // The flag here still holds the value left by an earlier instance or broadcast,
                // because the check against the HTTP server happens only after this block.
                if (!serviceRunning.get()) {
                    Log.v(LOG_TAG, "Service not running, starting!");
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            }
            else if (getString(R.string.external_stop_service).equals(receivedIntent.getStringExtra(Intent.EXTRA_TEXT))) {
                Log.d(LOG_TAG, "SEND Intent external_stop_service received!");
                if (serviceRunning.get()) {
                    Log.v(LOG_TAG, "Service running, stopping!");
                    stopService(serviceIntent);
                }
            }
            else {
                Log.v(LOG_TAG, "receivedIntent.getStringExtra(Intent.EXTRA_TEXT) = " +
                        receivedIntent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }


        Log.v(LOG_TAG, "HTTP Service running - " + !ServiceHttpNanoServer.getInstance().isStopped());
        // The HTTP server singleton being not stopped is taken to mean the service is running;
        // this overrides whatever the flag held before.
        serviceRunning.set(!ServiceHttpNanoServer.getInstance().isStopped());
        enableButtons();
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "MainActivity onDestroy ");
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "onRestart HTTP Service running - " + !ServiceHttpNanoServer.getInstance().isStopped());
        // Only the flag is refreshed here. The buttons follow it at the next enableButtons call,
        // from onCreate or from the receiver.
        serviceRunning.set(!ServiceHttpNanoServer.getInstance().isStopped());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume HTTP Service running - " + !ServiceHttpNanoServer.getInstance().isStopped());
        // Same refresh as in onRestart, run each time the activity returns to the foreground.
        serviceRunning.set(!ServiceHttpNanoServer.getInstance().isStopped());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startServiceButton:
                Log.d(LOG_TAG, "R.id.startServiceButton clicked");

                // setPackage keeps this broadcast inside this app. The flag and buttons are not
                // changed here; they change only when a status broadcast arrives or a lifecycle
                // refresh runs.
                sendBroadcast(new Intent("ru.galtatra.RestartConnectorService.Start").setPackage(getPackageName()));
                ContextCompat.startForegroundService(this, serviceIntent);
                break;
            case R.id.stopServiceButton:
                Log.d(LOG_TAG, "R.id.stopServiceButton clicked");
                // The Stop broadcast is likewise limited to this package and goes out before
                // stopService.
                sendBroadcast(new Intent("ru.galtatra.RestartConnectorService.Stop").setPackage(getPackageName()));

                stopService(serviceIntent);
                break;
            case R.id.editSettingsButton:
                Log.d(LOG_TAG, "R.id.editSettingsButton clicked");
                Intent startSettingsActivity = new Intent(this, ServiceSettings.class);
                startActivity(startSettingsActivity);
                break;
            case R.id.editExportLogToEmail:
                Log.d(LOG_TAG, "R.id.editExportLogToEmail clicked");

                // The dialog's text field is prefilled with the last address saved under
                // sharedPref_exportEmail, or left empty if none was saved.
                final EditText editEmail = new EditText(this);
                editEmail.setSingleLine(true);
                SharedPreferences pref = getSharedPreferences(getString(R.string.sharedPref_id), Context.MODE_PRIVATE);
                String address = pref.getString(getString(R.string.sharedPref_exportEmail), "");
                editEmail.setText(address);

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(getString(R.string.string_exportEmailDialogTitle));
                alertDialog.setMessage(getString(R.string.string_exportEmailDialogMessage));
                alertDialog.setView(editEmail);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String address = editEmail.getText().toString();
                        // An entry is accepted if it starts with '/' or has '@' after its first
                        // character. "a@b" (index 1) and "/sdcard/x" pass; "@b" (index 0) and
                        // "abc" (-1) are rejected with a toast.
                        if (address.startsWith("/") || address.indexOf('@') > 0) {
                            SharedPreferences pref = getSharedPreferences(getApplicationContext().getString(R.string.sharedPref_id), Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString(getApplicationContext().getString(R.string.sharedPref_exportEmail), address);
                            // commit writes synchronously, so the address is stored before the
                            // export starts, and it stays saved even if the export then fails.
                            edit.commit();
                            try {
                                // Export errors of any kind are caught and shown as a toast with
                                // the exception message.
                                AndroidUtils.LogToEmail(Arrays.asList(address));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.string_exportEmailInvalidAddress), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; nothing is saved.
                    public void onClick(DialogInterface dialog, int which) { }
                });

                alertDialog.show();
                break;

            case R.id.buttonDownloadSettings: {
                // Without storage access it explains the problem in a dialog and asks for both
                // storage permissions. The user must press the button again after granting,
                // because the result callback only shows a toast.
                if (checkPermissionStorage()) {
                    Log.d(LOG_TAG, "R.id.buttonDownloadSettings clicked");
                    startActivity(new Intent(this, UpdateSettings.class));
                } else {
                    Dialogs.downloadDialog(this, "У приложения нет прав доступа к папке " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            },
                            STORAGE_PERMISSION_CODE
                    );
                }


                break;
            }

            case R.id.buttonUpdateService:
                Update();
                break;
        }
    }

    //Response from the permission request
    @Override
    public void onRequestPermissionsResult(int req, String perm[], int[] result) {
        super.onRequestPermissionsResult(req, perm, result);
        if (req == STORAGE_PERMISSION_CODE) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order
            // requested; an empty array, as when the request is interrupted, counts as denied.
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent instead of the one that created the
        // activity.
        setIntent(intent);
        Bundle bundle = intent.getExtras();
        // Only install-session results carry this action; other new intents are ignored here.
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            Integer status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
            String message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                // The installer needs the user's confirmation. The intent it supplies in
                // EXTRA_INTENT is launched only if it resolves to an activity in another package,
                // and with all URI-grant flags removed so this app does not pass its URI
                // permissions along.
                case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                    Intent startActivityIntent = (Intent) bundle.get(Intent.EXTRA_INTENT);
                    if (startActivityIntent != null) {
                        ComponentName target = startActivityIntent.resolveActivity(getPackageManager());
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            startActivityIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            startActivity(startActivityIntent);
                        }
                    }
                    break;
                }
                // Success and each listed failure code end in a dialog with the installer's
                // message; status codes not listed here are ignored.
                case PackageInstaller.STATUS_SUCCESS:
                    Dialogs.downloadDialog(this, "Done. " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Dialogs.downloadDialog(this, "Fail. " + message);
                    break;
            }
        }
    }


    private boolean checkPermissionStorage() {
        // From API 23 only READ_EXTERNAL_STORAGE is checked at runtime. Earlier, access is judged
        // by whether the Downloads directory can be listed; a null listing or any exception means
        // no access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            try {
                File savedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile();
                return savedDir.listFiles() != null;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Reports whether this app may install packages. When it may not, it opens the security
     * settings screen so the user can allow it, but the caller still gets false and the update
     * must be started again.
     */
    private boolean checkPermissionInstalls() {
        boolean install = false;
        // From API 26 the per-app install permission is queried. Earlier, the global
        // unknown-sources setting must equal 1, and a missing setting leaves install false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            install = getPackageManager().canRequestPackageInstalls();
        } else {
            try {
                if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
                    install = true;
                }
            } catch (Settings.SettingNotFoundException e) {

            }
        }

        if (install == false) {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }

        return install;
    }

    /**
     * Each failed step ends in its own dialog: no stored path, no storage access, no install
     * permission, or a file that install rejects. Exceptions thrown by install are shown by their
     * message.
     */
    private void Update() {
        SharedPreferences preferences = getSharedPreferences(settingsId, Context.MODE_PRIVATE);
        String file = preferences.getString(updateFile, null);
        if (file != null) {
            if (checkPermissionStorage()) {
                if (checkPermissionInstalls()) {
                    File apkFile = new File(file);
                    try {
                        // false means the file name failed install's filter, and install has
                        // already deleted the file.
                        if (!install(apkFile)) {
                            Dialogs.downloadDialog(this, "Не найдено файла для установки");
                        }
                    } catch (Exception e) {
                        Dialogs.downloadDialog(this, e.getMessage());
                    }
                } else {
                    Dialogs.downloadDialog(this, "У приложения нет прав на установку обновления. Приложение можно установить через Explore " + file);
                }

            } else {
                Dialogs.downloadDialog(this, "У приложения нет прав к папке " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            }
        } else {
            Dialogs.downloadDialog(this, "Нет файла для обновления");
        }
    }


    /**
     * Returns true once the session is committed, which does not mean the install succeeded; that
     * result arrives later as a PACKAGE_INSTALLED_ACTION intent. A file whose name does not both
     * start with DCAndroidService and end with .apk is deleted, and false is returned.
     */
    private boolean install(File file) throws Exception {
        PackageInstaller.Session session = null;
        try {
            if (file.getName().startsWith("DCAndroidService") && file.getName().endsWith(".apk")) {
                Log.i(LOG_TAG, "find file " + file.getName());
                Log.i(LOG_TAG, "path to file  " + file.getPath());
                PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                addApkToInstallSession(file.getPath(), session);
                Context context = AndroidContextProvider.getInstance().getContext();
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction(PACKAGE_INSTALLED_ACTION);
                // The status receiver is a PendingIntent that reopens MainActivity with
                // PACKAGE_INSTALLED_ACTION, the action that onNewIntent looks for.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                IntentSender statusReceiver = pendingIntent.getIntentSender();
                Log.i(LOG_TAG, "install");
                session.commit(statusReceiver);
                return true;
            } else {
                file.delete();
                return false;
            }
        } catch (IOException e) {
            Log.i(LOG_TAG, "Couldn't install package " + e.getMessage());
            if (session != null) {
                session.abandon();
            }
            throw new Exception("Couldn't install package", e);
        } catch (RuntimeException e) {
            Log.i(LOG_TAG, "Error installation " + e.getMessage());
            if (session != null) {
                session.abandon();
            }
            throw new Exception("Error installation " + e.getMessage(), e);
        }
    }

    /**
     * Copies the APK into the session under the name package in chunks of up to 16384 bytes; the
     * length -1 tells the installer the size is not known in advance. A 40000-byte file takes
     * reads of 16384, 16384 and 7232 bytes, then -1 ends the loop with total 40000.
     */
    private void addApkToInstallSession(String apkPath, PackageInstaller.Session session) throws IOException {
        InputStream is = new FileInputStream(apkPath);
        OutputStream packageInSession = session.openWrite("package", 0, -1);
        try {
            int n = 0;
            int total = 0;
            int BUFFER_SIZE = 16384;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((n = is.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);
                total += n;
            }
            // fsync flushes the written bytes to storage before install commits the session.
            session.fsync(packageInSession);
            Log.i(LOG_TAG, "session write " + total);
        } finally {
            // Both streams are closed even when a read or write throws; the exception still
            // propagates to install.
            packageInSession.close();
            is.close();
        }
    }

    /**
     * Start is enabled only while the flag says stopped and Stop only while it says running, so
     * exactly one of them is enabled.
     */
    private void enableButtons() {
        buttonStart.setEnabled(!serviceRunning.get());
        buttonStop.setEnabled(serviceRunning.get());
    }
}
