/*
 * Screen for editing the service settings. SettingsParameterControlManager fills the layout with
 * parameter controls, and Save collects their values into a Config that is written to the app's
 * private config file. When a local broadcast reports that the CONNECTION_TYPE value changed, the
 * manager's invalidate is called. The receiver lives as long as the activity: it is registered in
 * onCreate and removed in onDestroy.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;

import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

public class ServiceSettings extends AppCompatActivity implements View.OnClickListener {
    private final static String LOG_TAG = ServiceSettings.class.getSimpleName();
    private final static Log logger = Log.getInstance();

    private SettingsParameterControlManager controlManager;
    private ControlChangeIntentReceiver controlChangeReceiver;

    /**
     * Hears only in-process broadcasts, since it is registered with LocalBroadcastManager rather
     * than with the context.
     */
    class ControlChangeIntentReceiver extends BroadcastReceiver {
        private final String LOG_TAG = ControlChangeIntentReceiver.class.getSimpleName();
        @Override
        public void onReceive(final Context context, Intent intent) {
            android.util.Log.d(LOG_TAG, "ControlChangeIntentReceiver received Intent with action: " + intent.getAction());
            if (context.getString(R.string.value_update_spinner).equals(intent.getAction())) {
                android.util.Log.d(LOG_TAG, "Intent value_update_spinner received!");
                if (intent.getStringExtra("Parameter").equals("CONNECTION_TYPE")) {
                    controlManager.invalidate();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is created before the receiver is registered, so a broadcast never finds
        // controlManager null.
        controlManager = new SettingsParameterControlManager(this);

        controlChangeReceiver = new ControlChangeIntentReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                controlChangeReceiver, new IntentFilter(getString(R.string.value_update_spinner)));

        // The layout must be set before the buttons and the settings container are looked up
        // below.
        setContentView(R.layout.activity_service_settings);

        Button buttonSave = findViewById(R.id.saveSettingsButton);
        Button buttonCancel = findViewById(R.id.cancelSettingsButton);

        buttonSave.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        LinearLayout main = findViewById(R.id.settings_main_tableLayout);
        main.bringToFront();

        // создание таблички параметров
        controlManager.fillLayout(main);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controlChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Save writes the file but leaves the screen open; Cancel closes it without writing.
            case R.id.saveSettingsButton:
                saveSettings();
                android.util.Log.d(LOG_TAG, "R.id.saveSettingsButton clicked");
                break;
            case R.id.cancelSettingsButton:
                finish();
                android.util.Log.d(LOG_TAG, "R.id.cancelSettingsButton clicked");
                break;
        }
    }

    private void saveSettings() {
        Context context = getApplicationContext();

        try {
            Config config = new Config();
            Map<String, String> params = controlManager.getCurrentSettings();
            // A null map is treated as input in the wrong format: a toast is shown and nothing is
            // written, so the previous config file stays as it was.
            if (params != null) {
                config.setParams(params);
            } else {
                Toast.makeText(this, "Error format", Toast.LENGTH_LONG).show();
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name in the app's private storage,
            // so each save rewrites the whole config.
            FileOutputStream fos = openFileOutput(context.getString(R.string.config_file_name), Context.MODE_PRIVATE);
            config.writeStream(fos);
        } catch (FileNotFoundException e) {
            // should NEVER COME HERE
            logger.e("File not found exception. Should never come here.\r\n" + e.getMessage());
        }
    }
}
