/*
 * Helpers that act for the Android system in Robolectric tests. They write the app's config file,
 * run the service that a start request asked for, drain the main looper, and probe the HTTP port.
 */
package service.connector.galtatra.ru.connectorservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the Android system does around the app in the tests. */
final class AppTestHost {
    private AppTestHost() {}

    /**
     * Writes the app's config file in the form ServiceSettings saves (a terminal over IP, the HTTP
     * port) without the app's classes, which must not run before an entry point sets the context.
     */
    static void writeConfig(int port) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Files.write truncates an existing file, so each call fully replaces the earlier
        // settings.
        Files.write(new File(app.getFilesDir(), app.getString(R.string.config_file_name)).toPath(),
                ("<ROOT><CONNECTION_TYPE>IP</CONNECTION_TYPE><SERVERPORT>" + port + "</SERVERPORT></ROOT>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the BackgroundService of the last start request, as the system does, and delivers its broadcasts. */
    static ServiceController<BackgroundService> runStartedService() {
        // Takes the next recorded startService intent; the assertion fails if the app started
        // anything but BackgroundService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
        // create, then onStartCommand with flags 0 and start id 1, both on the test thread.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        // Broadcasts the service sends are only posted to the main looper; idling runs them before
        // this returns.
        idle();
        return service;
    }

    static void idle() {
        // Runs everything now queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "status body" of GET / on the port, or null while nothing listens. */
    static String get(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // no kept-alive connection to hold up the server's stop
            c.setRequestProperty("Connection", "close");
            int code = c.getResponseCode();
            // getInputStream throws for 4xx and 5xx codes, so an error answer's body is read from
            // the error stream. For example, a 404 gives "404 " followed by its body.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
