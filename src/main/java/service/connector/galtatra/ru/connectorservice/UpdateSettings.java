/*
 * Screen for editing FTP settings and starting an update download. onCreate fills three fields
 * from SettingsFTP.loadSettings. The download button copies the fields back, saves them, and
 * starts a DownloadUpdate with the same settings object, disabling the button until OnDone.
 * DownloadUpdate reports back through the IAsynHandler callbacks: progress messages become
 * dialogs, and the finished file's path is stored in shared preferences under "updateFile".
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class UpdateSettings extends AppCompatActivity implements View.OnClickListener, DownloadUpdate.IAsynHandler {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Loaded in onCreate and updated in place on each click, so getSettings hands DownloadUpdate
     * the values just entered.
     */
    private SettingsFTP settings;
    private EditText editAddress;
    private EditText editLogin;
    private EditText editPassword;
    private Button buttonDownloadUpdate;
    DownloadUpdate update = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_settings);

        buttonDownloadUpdate = findViewById(R.id.buttonDownloadUpdate);
        editAddress = findViewById(R.id.editFTPAddress);
        editLogin = findViewById(R.id.editTextFTPLogin);
        editPassword = findViewById(R.id.editTextFTPPassword);

        buttonDownloadUpdate.setOnClickListener(this);

        settings = SettingsFTP.loadSettings();

        editAddress.setText(settings.getAddress());
        editLogin.setText(settings.getLogin());
        editPassword.setText(settings.getPassword());
    }

    public SettingsFTP getSettings() { return settings; }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonDownloadUpdate:
                // Disabled here and re-enabled only in OnDone, so repeated taps cannot start
                // overlapping downloads.
                buttonDownloadUpdate.setEnabled(false);
                buttonDownloadUpdate.setText(R.string.downloading);

                settings.setAddress(editAddress.getText().toString());
                settings.setLogin(editLogin.getText().toString());
                settings.setPassword(editPassword.getText().toString());
                // A failed save only shows a toast; the download still starts with the in-memory
                // values.
                if (!SettingsFTP.saveSettings(settings)) {
                    Toast.makeText(this, "FTP settings not saved", Toast.LENGTH_LONG).show();
                }

                // Any earlier DownloadUpdate is cancelled and replaced, so at most one is
                // referenced.
                if (update != null) {update.cancel(true); update = null;}
                update = new DownloadUpdate(this);
                update.execute(getSettings());

                //TO-DO - adapter
                break;
        }
    }

    @Override
    public void OnDone(File file) {

        // A null file stores null under "updateFile", which replaces any earlier path.
        SharedPreferences mSettings =  getSharedPreferences("service.connector.galtatra.ru.connectorservice", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        if (file != null) {
            editor.putString("updateFile", file.toString());
        } else {
            editor.putString("updateFile", null);
        }
        // commit() writes synchronously, so the path is stored before the button returns to its
        // normal state.
        editor.commit();
        buttonDownloadUpdate.setEnabled(true);
        buttonDownloadUpdate.setText(R.string.string_download);
    }

    @Override
    public void OnProgress(String text) {
        Dialogs.downloadDialog(this, text);
    }

    @Override
    public void OnProgress(String text, String[] buttons) {
        Dialogs.downloadDialog(this, text, buttons);
    }

    @Override
    public void OnProgress(String text, String positiveButton, String negativeButton) {
       Dialogs.downloadDialog(this, text, positiveButton, negativeButton);
    }
}
