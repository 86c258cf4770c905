/*
 * Periodic job scheduled by BackgroundService. While the shared HTTP server is running, it reposts
 * the service's notification under the same id, replacing the existing one. The work is
 * synchronous, and nothing is posted when the server is stopped.
 */
package service.connector.galtatra.ru.connectorservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;

public class ExerciseJobService extends JobService {
    private static final String LOG_TAG = ExerciseJobService.class.getSimpleName();
    /**
     * Must match BackgroundService.CHANNEL_ID, the channel that class creates.
     */
    private static final String CHANNEL_ID = "DCServiceChannel";
    public ExerciseJobService() {

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v(LOG_TAG, "onStartJob!");
        ServiceHttpNanoServer instance = ServiceHttpNanoServer.getInstance();
        if (!instance.isStopped()) {
            Log.v(LOG_TAG, "server running!");
            Notification notification = getNotification();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses the foreground notification's id, so this updates that notification instead of
            // adding a second one.
            manager.notify(BackgroundService.NOTIFICATION_ID, notification);
        }else{
            Log.v(LOG_TAG, "server is stopped!");
        }
        // false tells the scheduler the work finished within this call, so no jobFinished call is
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.v(LOG_TAG, "onStopJob!");
        // false means an interrupted run is not rescheduled on its own; the periodic schedule
        // still continues.
        return false;
    }

    private Notification getNotification(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_text))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
    }
}
