/*
 * Starts BackgroundService in the foreground after device boot, or on the restart broadcast the
 * service sends from onDestroy. A static isStop flag, toggled by separate Stop and Start actions,
 * blocks only the restart path, never the boot path.
 */
package service.connector.galtatra.ru.connectorservice;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ru.galtatra.util.AndroidContextProvider;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = BootCompletedIntentReceiver.class.getSimpleName();

    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";

    /**
     * Static, so it lasts only as long as the process and is false again in a new process.
     */
    private static boolean isStop = false;
    private static NotificationManager notificationManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before the service is started, so shared helpers have a context.
        AndroidContextProvider.getInstance().setContext(context);

        String action = intent.getAction();
        Log.d(LOG_TAG, "BootCompletedIntentReceiver received Intent with action: " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)){
            Log.d(LOG_TAG, "Intent BOOT_COMPLETED received!");
            ContextCompat.startForegroundService(context, new Intent(context, BackgroundService.class));
        }

        // The action checks are independent ifs; each action string matches at most one of them.
        if ("ru.galtatra.RestartConnectorService".equals(action)){
            Log.d(LOG_TAG, "Intent RestartConnectorService received!");

            // Skipped while stopped, which keeps the service from relaunching itself after a
            // deliberate stop.
            if (!isStop) ContextCompat.startForegroundService(context, new Intent(context, BackgroundService.class));
        }

        if ("ru.galtatra.RestartConnectorService.Stop".equals(action)) {
            isStop = true;
        }
        if ("ru.galtatra.RestartConnectorService.Start".equals(action)) {
            isStop = false;
        }
    }
}
