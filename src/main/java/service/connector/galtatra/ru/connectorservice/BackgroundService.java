/*
 * Runs the connector as a sticky foreground service that hosts the shared HTTP server singleton.
 * onStartCommand reads the config into a fresh ServiceParameters and sets up the shared logger. It
 * then starts the server, creates the notification channel, schedules the periodic job and enters
 * the foreground. A partial wake lock is held from onCreate until onDestroy. On destruction the
 * server stops, the job is cancelled and a restart broadcast goes to BootCompletedIntentReceiver;
 * removing the task instead arms an alarm that starts the service again.
 */
package service.connector.galtatra.ru.connectorservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.AndroidUtils;
import ru.galtatra.util.logging.Log;

public class BackgroundService extends Service {

    private static final String LOG_TAG = BackgroundService.class.getSimpleName();

    /**
     * Shared by value with ExerciseJobService, whose notifications must land in the channel
     * created here.
     */
    public static final String CHANNEL_ID = "DCServiceChannel";
    public  static final String Version = "1.0.1.0";
    /**
     * Used for startForeground and reused by ExerciseJobService's notify, so its reposts replace
     * this notification; it is also the request code of the restart PendingIntent in
     * onTaskRemoved.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * The same id is used to schedule and to cancel, so both calls address one job.
     */
    public static final int JOB_SCHEDULER_ID = 1;

    /**
     * Refers to the service itself; createJobScheduler builds the job's ComponentName from it.
     */
    public Context context = this;

    private static android.util.Log androidDefaultLogger = null; /* android system default logger */
    /**
     * Static and replaced on every start that finds the server stopped, so it holds the config of
     * the latest start.
     */
    private static ServiceParameters parameters = null; /* parameters of service */
    private static Log serviceLogger = Log.getInstance(); /* service log */

    /**
     * Acquired once per service instance in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is registered first, so helpers that read AndroidContextProvider have it
        // before any start command arrives.
        AndroidContextProvider.getInstance().setContext(getApplicationContext());
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations exists only from API 23; its result is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean check = powerManager.isIgnoringBatteryOptimizations("service.connector.galtatra.ru.connectorservice");
            android.util.Log.d(LOG_TAG, "Service  BatteryOptimizations = " + check);
        }
        int levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(levelAndFlags, "whatever");
        // Acquired without a timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire();
        this.wakeLock = wakeLock;
        android.util.Log.d(LOG_TAG,"Service onCreate!");
    }
    @Override
    public IBinder onBind(Intent intent) { return null; }
    @Override
    public void onDestroy() {
        ServiceHttpNanoServer instance = ServiceHttpNanoServer.getInstance();
        instance.stop();
        android.util.Log.d(LOG_TAG,"Service onDestroy");
        Toast.makeText(this,"Service stopped", Toast.LENGTH_LONG).show();
        sendMessageToActivity(getString(R.string.service_status_stopped));
        wakeLock.release();

        JobScheduler scheduler = (JobScheduler) getSystemService( JOB_SCHEDULER_SERVICE );
        // Cancelling keeps the periodic job from reposting the notification after the service is
        // gone.
        scheduler.cancel(JOB_SCHEDULER_ID);

        // The broadcast is limited to this package; BootCompletedIntentReceiver restarts the
        // service on it unless its stop flag is set.
        sendBroadcast(new Intent("ru.galtatra.RestartConnectorService").setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.d(LOG_TAG, "Service onStartCommand.");
        try {
            ServiceHttpNanoServer instance = ServiceHttpNanoServer.getInstance();
            // Only a stopped server triggers a full start; otherwise the service just re-announces
            // "running" to the activity.
            if (instance.isStopped()) {
                parameters = new ServiceParameters();

                /* read service config file */
                AndroidUtils.readConfig(parameters);
                android.util.Log.d(LOG_TAG, "Params read successfully.");

                /* setup log level and clear time */
                serviceLogger.setLogLevel(parameters.getLogType());
                serviceLogger.setLogClearTime(parameters.getLogClearTime());

                android.util.Log.i(LOG_TAG, "Service version " + Version);
                // A server that is not cancelled counts as already running, and nothing is
                // started. Only a cancelled one whose setConfig accepts the parameters goes on to
                // start.
                if (instance.isCancelled() == false) {
                    android.util.Log.d(LOG_TAG,"Attempted to start already running service");
                } else if (ServiceHttpNanoServer.setConfig(parameters)) {

                    /* start http server */
                    ServiceHttpNanoServer.start(parameters);

                    // On API 26+ the channel must exist before the notification passed to
                    // startForeground is posted. startForeground must also follow a
                    // startForegroundService call, such as the ones in
                    // BootCompletedIntentReceiver.
                    createNotificationChannel();
                    createJobScheduler();
                    Notification notification = getNotification();
                    startForeground(NOTIFICATION_ID, notification);

                    android.util.Log.d(LOG_TAG,"http server started successfully.");
                    Toast.makeText(this,"Service started!", Toast.LENGTH_LONG).show();
                    sendMessageToActivity(getString(R.string.service_status_running));
                }
            } else {
                sendMessageToActivity(getString(R.string.service_status_running));
                android.util.Log.d(LOG_TAG, "Already launched");
            }
        } catch (IllegalArgumentException ex) {
            // Errors that surface as IllegalArgumentException are shown to the user and reported
            // as stopped, while the service itself keeps running.
            android.util.Log.e("logger exception", ex.getMessage());
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            sendMessageToActivity(getString(R.string.service_status_stopped));
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }


    private void createJobScheduler() {
        ComponentName componentName = new ComponentName(context, ExerciseJobService.class);
        // 1000 * 300 ms = 300000 ms, a five-minute period. Runs need an unmetered network, but
        // neither charging nor idle.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_SCHEDULER_ID, componentName)
                .setPeriodic(1000 * 300)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        android.util.Log.d(LOG_TAG, "Create JobScheduler");
        // setRequiresBatteryNotLow exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setRequiresBatteryNotLow(false);
        }

        JobScheduler scheduler = (JobScheduler) getSystemService( JOB_SCHEDULER_SERVICE );
        JobInfo jobInfo = builder.build();
        scheduler.schedule(jobInfo);
    }

    private Notification getNotification(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; request code and flags are both 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_text))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        android.util.Log.e(LOG_TAG,"ServiceOn TaskRemoved()");
        /* schedule a restart of the service in 5 seconds */
        PendingIntent restartService = PendingIntent.getService(
            this, NOTIFICATION_ID,
                new Intent(getApplicationContext(), BackgroundService.class),
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Fires 5000 ms after the current elapsed realtime, and the wakeup type fires even if the
        // device sleeps. FLAG_ONE_SHOT lets the PendingIntent be used only once.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartService);
        super.onTaskRemoved(rootIntent);
    }
    private void sendMessageToActivity(String msg) {
        // The action comes from a string resource, and the status text travels in the "Status"
        // extra for the activity's receiver.
        Intent intent = new Intent(getString(R.string.status_update_service_intent));
        intent.putExtra("Status", msg);
        sendBroadcast(intent);
    }

    private  void createNotificationChannel(){
        // NotificationChannel exists only from API 26, and earlier versions need none. Low
        // importance keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
               CHANNEL_ID, "DC Service Channel",
                NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
