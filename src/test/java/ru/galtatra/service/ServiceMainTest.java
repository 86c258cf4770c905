/*
 * Runs ServiceMain.main on a daemon thread as the daemon would. The main config is written to
 * /etc/Connector.xml, with an optional per-terminal file under /etc/T19101, and the service is
 * reached over HTTP through HttpURLConnection. The static block points user.home at target/home
 * before any test runs, so cod.dat is written there. Each test uses its own port, and @After stops
 * the service and deletes the config files, so the tests need write access to /etc.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Terminal;

public class ServiceMainTest {
    /** The config folder of the PC service on Linux. */
    static final File CONFIG = new File("/etc/Connector.xml");
    /** Per-terminal config of terminal T19101, named as the main one. */
    static final File TERMINAL_CONFIG = new File("/etc/T19101/Connector.xml");
    /** cod.dat goes into the user home folder. */
    static final File HOME = new File("target/home").getAbsoluteFile();

    static {
        // Runs once when the class loads, before any test starts ServiceMain, so the service reads
        // the changed user.home.
        HOME.mkdirs();
        System.setProperty("user.home", HOME.getPath());
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Writes the main config, starts ServiceMain.main as the daemon does and waits for the port. */
    static Thread startService(String configBody, int port) throws Exception {
        for (String name : new File("/etc").list()) {
            // Fails if an entry in /etc matches Connector.xml when case is ignored but is not
            // spelled exactly that way.
            assertTrue("remove /etc/" + name + " first", name.equals(CONFIG.getName()) || !name.equalsIgnoreCase(CONFIG.getName()));
        }
        write(CONFIG, "<SERVERPORT>" + port + "</SERVERPORT>" + configBody);
        Thread main = new Thread(() -> ServiceMain.main(new String[0]), "service-main");
        // As a daemon thread, a service that never returns cannot keep the JVM alive after the
        // tests.
        main.setDaemon(true);
        main.start();
        // Polls up to 100 × 100 ms = 10 s until any HTTP status comes back; on timeout it returns
        // anyway and later assertions fail.
        for (int i = 0; i < 100 && send("GET", port, null)[0] == null; i++) {
            Thread.sleep(100);
        }
        return main;
    }

    static void write(File config, String body) throws IOException {
        // Every config body is wrapped in one ROOT element.
        Files.write(config.toPath(), ("<ROOT>" + body + "</ROOT>").getBytes(StandardCharsets.UTF_8));
    }

    /** Returns {status, body}, or {null, null} while nothing listens; a body given is POSTed as XML. */
    static String[] send(String method, int port, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // A body forces POST whatever method is passed, which is why callers pass "POST" only
            // for readability.
            c.setRequestMethod(body != null ? "POST" : method);
            c.setRequestProperty("Accept", "text/xml");
            if (body != null) {
                c.setRequestProperty("Content-Type", "text/xml");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new String[] {String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        } catch (IOException e) {
            return new String[] {null, null};
        }
    }

    @After
    public void stop() throws Exception {
        // Called after every test, including those that already stopped the service themselves.
        ServiceMain.serviceStopServer(null);
        CONFIG.delete();
        TERMINAL_CONFIG.delete();
        // The folder deletes only once it is empty, so the file inside goes first; when nothing is
        // there, delete simply returns false.
        TERMINAL_CONFIG.getParentFile().delete();
    }

    @Test
    public void versionPrintsTheLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printed line and restored in finally even if main
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ServiceMain.main(new String[] {"--version"});
        } finally {
            System.setOut(out);
        }
        assertEquals("Service version 2.0.12.3" + System.lineSeparator(), printed.toString());
    }

    @Test
    public void startsFromConfigAndStopsSavingConfirms() throws Exception {
        File cod = new File(HOME, "cod.dat");
        cod.delete();
        // CONFIRM_OPERATION Yes makes the service write cod.dat into HOME when it stops, which the
        // last assertion checks.
        Thread main = startService("<CONNECTION_TYPE>IP</CONNECTION_TYPE><CONFIRM_OPERATION>Yes</CONFIRM_OPERATION>", 19100);
        String[] answer = send("GET", 19100, null);
        // An idle service answers GET / with 404 and WORK in the body.
        assertEquals("404", answer[0]);
        assertTrue(answer[1], answer[1].contains("WORK"));
        ServiceMain.serviceStopServer(null);
        main.join(10000);
        assertFalse(main.isAlive());
        // A null status means the port is closed, so the stop really ended the server.
        assertEquals(null, send("GET", 19100, null)[0]);
        assertTrue(cod.exists());
    }

    @Test
    public void terminalConfigOverridesOnlyItsKeys() throws Exception {
        Terminal terminal = new Terminal(0).start();
        try {
            TERMINAL_CONFIG.getParentFile().mkdir();
            // The terminal file sets only IPADDRESS; CONFIRM_OPERATION still comes from the main
            // file, as field 13 in the answer shows.
            write(TERMINAL_CONFIG, "<IPADDRESS>127.0.0.1:" + terminal.getPort() + "</IPADDRESS>");
            // Nothing listens on the main address; CONFIRM adds fields 13 and 14 to each request.
            startService("<CONNECTION_TYPE>IP</CONNECTION_TYPE><IPADDRESS>127.0.0.1:19199</IPADDRESS>"
                    + "<CONFIRM_OPERATION>Yes</CONFIRM_OPERATION>", 19101);
            String[] own = send("POST", 19101, "<request><field id=\"0\">1</field><field id=\"5\">T19101</field></request>");
            assertEquals("200", own[0]);
            assertTrue(own[1], own[1].contains("<field id=\"3\">0</field>"));
            assertTrue(own[1], own[1].contains("<field id=\"13\">0</field>"));
            // T19102 has no file of its own, so it uses the main address, where nothing listens,
            // and ends with code 13.
            String[] other = send("POST", 19101, "<request><field id=\"0\">1</field><field id=\"5\">T19102</field></request>");
            assertTrue(other[1], other[1].contains("<errorcode>13</errorcode>"));
        } finally {
            terminal.close();
        }
    }

    @Test
    public void logsAtLevelInFolderAndDeletesOldFiles() throws Exception {
        File folder = temp.getRoot();
        File old = new File(folder, "Connector20000101.log");
        File young = new File(folder, "Connector20000102.log");
        // One day in milliseconds: 24 × 3600 × 1000 = 86400000.
        long day = 24L * 3600 * 1000;
        old.createNewFile();
        // With CLEAR_TIME 5, the file aged 10 days must be deleted and the one aged 3 days kept.
        old.setLastModified(System.currentTimeMillis() - 10 * day);
        young.createNewFile();
        young.setLastModified(System.currentTimeMillis() - 3 * day);
        startService("<CONNECTION_TYPE>IP</CONNECTION_TYPE><LOG><TYPE>SYSTEM</TYPE><PATH>" + folder
                + "</PATH><CLEAR_TIME>5</CLEAR_TIME></LOG>", 19102);
        ServiceMain.serviceStopServer(null);
        assertFalse(old.exists());
        assertTrue(young.exists());
        // Today's log name is Connector plus the current date in yyyyMMdd form plus .log.
        File today = new File(folder, "Connector" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        String log = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("serviceStopServer"));
        // The log with TYPE SYSTEM holds the serviceStopServer entry but not the JVM version line.
        assertFalse(log, log.contains("JVM version"));
    }

    @Test
    public void putRestartsTheScheduler() throws Exception {
        startService("<CONNECTION_TYPE>IP</CONNECTION_TYPE>", 19103);
        long before = schedulers();
        // A PUT restarts the scheduler and answers 200.
        assertEquals("200", send("PUT", 19103, null)[0]);
        // Waits up to 20 × 100 ms = 2 s for the scheduler count to settle back to its earlier
        // value.
        for (int i = 0; i < 20 && schedulers() != before; i++) {
            Thread.sleep(100);
        }
        // the old scheduler is cancelled, so one runs as before
        assertEquals(before, schedulers());
    }

    static long schedulers() {
        // Only live threads named exactly "scheduler" count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("scheduler") && t.isAlive()).count();
    }
}
