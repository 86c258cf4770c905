/*
 * Activity with no layout that reacts to a USB device being attached. It registers the application
 * context with AndroidContextProvider and, when the intent action is ACTION_USB_DEVICE_ATTACHED,
 * starts BackgroundService as a foreground service before finishing. onResume repeats the same
 * check; any other action is only logged.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ru.galtatra.util.AndroidContextProvider;

public class UsbEventReceiverActivity extends AppCompatActivity {

    final String LOG_TAG = MainActivity.ServiceIntentReceiver.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so code that uses AndroidContextProvider, such as SettingsFTP, finds a
        // context once the service starts.
        AndroidContextProvider.getInstance().setContext(getApplicationContext());

        Intent intent = getIntent();
        if (intent != null) {

            Log.d(LOG_TAG, "UsbEventReceiverActivity  onCreate Intent = " + intent.getAction());
            Log.d(LOG_TAG, "UsbEventReceiverActivity  Flags = " + intent.getFlags());
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                Intent i = new Intent(UsbEventReceiverActivity.this, BackgroundService.class);
                // ContextCompat uses startForegroundService where the platform requires it and
                // startService on older versions.
                ContextCompat.startForegroundService(UsbEventReceiverActivity.this, i);
            }
        } else  Log.d(LOG_TAG, "UsbEventReceiverActivity  onCreate Intent = null");

        // Closes the activity right away, since it sets no content view of its own.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null) {
            Log.d(LOG_TAG, "ReceiverActivity Intent = " + intent.getAction() );
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                Intent i = new Intent(UsbEventReceiverActivity.this, BackgroundService.class);
                ContextCompat.startForegroundService(UsbEventReceiverActivity.this, i);
            }
        } else Log.d(LOG_TAG, "ReceiverActivity Intent - null");

        finish();
    }
}
