/*
 * Drives each way the background service is started or stopped: the main-screen buttons, a text
 * share from another app, the boot and restart broadcasts, a USB attach and the periodic job. Each
 * result is judged by what AppTestHost.get reads on PORT. These paths only request a start;
 * runStartedService brings the service up, and ServiceController.destroy plays the system ending
 * it. The server and MainActivity.serviceRunning are static, so they outlive a test and are reset
 * after each one.
 */
package service.connector.galtatra.ru.connectorservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static service.connector.galtatra.ru.connectorservice.AppTestHost.get;
import static service.connector.galtatra.ru.connectorservice.AppTestHost.idle;
import static service.connector.galtatra.ru.connectorservice.AppTestHost.runStartedService;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;

/** Job 16: the service started and stopped from the app's entry points. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEntryPointsTest {
    static {
        System.setProperty("java.specification.vendor", "The Android Project");
    }

    private static final int PORT = 19600;
    /**
     * Broadcast action; the tests send it bare and with the suffixes .Start and .Stop.
     */
    private static final String RESTART = "ru.galtatra.RestartConnectorService";
    /**
     * The exact text get returns while the service's HTTP server is up; every start path is judged
     * by it.
     */
    private static final String WORK = "404 <h1>OK</h1><h>WORK</h>";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Written before every test so the started service listens on PORT.
        AppTestHost.writeConfig(PORT);
    }

    /** A new process: no server, no running flag. */
    @After
    public void tearDown() {
        ServiceHttpNanoServer.stop();
        MainActivity.serviceRunning.set(false);
    }

    @Test
    public void startAndStopButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View start = activity.findViewById(R.id.startServiceButton);
        View stop = activity.findViewById(R.id.stopServiceButton);
        start.performClick();
        ServiceController<BackgroundService> service = runStartedService();
        assertEquals(WORK, get(PORT));
        assertEquals(R.drawable.ic_notification,
                shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Starting the service also schedules ExerciseJobService, which is the first pending job.
        assertEquals(ExerciseJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());

        stop.performClick();
        // Stop only asks for the stop; Robolectric does not destroy the service itself, so destroy
        // and idle below play that part.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle();
        assertNull(get(PORT));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        // the restart the destroyed service asks for is not taken after Stop
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sendIntentFromAnotherApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, app.getString(R.string.external_start_service));
        // The manifest must route a plain-text share to MainActivity; the text itself picks start
        // or stop.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, send).setup();
        ServiceController<BackgroundService> service = runStartedService();
        assertEquals(WORK, get(PORT));

        // The same intent is reused; putExtra replaces the text, so this one asks for a stop.
        send.putExtra(Intent.EXTRA_TEXT, app.getString(R.string.external_stop_service));
        Robolectric.buildActivity(MainActivity.class, send).setup();
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // No idle here: the server must already be gone once destroy returns.
        assertNull(get(PORT));
    }

    @Test
    public void bootAndRestartUnlessStopped() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ServiceController<BackgroundService> service = runStartedService();
        assertEquals(WORK, get(PORT));

        // With .Start sent, a destroyed service must ask to be started again.
        app.sendBroadcast(new Intent(RESTART + ".Start"));
        service.destroy();
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());

        // Sending .Stop first turns that off, so the bare restart request that follows starts
        // nothing; the order matters.
        app.sendBroadcast(new Intent(RESTART + ".Stop"));
        app.sendBroadcast(new Intent(RESTART));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usbDeviceAttached() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(UsbEventReceiverActivity.class.getName(),
                app.getPackageManager().resolveActivity(attached, 0).activityInfo.name);
        // The USB activity only requests the start and finishes at once, leaving no screen behind.
        assertTrue(Robolectric.buildActivity(UsbEventReceiverActivity.class, attached).create().get().isFinishing());
        runStartedService();
        assertEquals(WORK, get(PORT));
    }

    @Test
    public void jobRepostsNotificationWhileServerRuns() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.startServiceButton).performClick();
        ServiceController<BackgroundService> service = runStartedService();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ExerciseJobService job = Robolectric.setupService(ExerciseJobService.class);

        notifications.cancelAll();
        // Null JobParameters suffice for this path; while the server runs, the job reposts the
        // foreground notification under NOTIFICATION_ID.
        job.onStartJob(null);
        assertEquals(R.drawable.ic_notification,
                shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_ID).getSmallIcon().getResId());

        service.destroy();
        notifications.cancelAll();
        job.onStartJob(null);
        // Once the service is gone, the job posts nothing.
        assertEquals(0, shadowOf(notifications).size());
    }
}
