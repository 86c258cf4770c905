/*
 * Runs ServiceMain as a child JVM with the test's own java binary and classpath and a temporary
 * user.home. It then checks that rewriting the config restarts the server on a new port, and that
 * SIGTERM stops it after saving cod.dat. CONFIG, write and send are shared with ServiceMainTest,
 * so the config file is deleted after each test. waitFor polls the HTTP port through send, and
 * logs reads the service's log files for its start messages.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.galtatra.service.ServiceMainTest.CONFIG;
import static ru.galtatra.service.ServiceMainTest.send;
import static ru.galtatra.service.ServiceMainTest.write;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The service in its own JVM, as the README runs it, stopped with a real SIGTERM. */
public class ServiceProcessTest {
    /**
     * Child JVM, killed in stop so that a failed assertion never leaves it holding the ports.
     */
    private Process service;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stop() {
        // A forced kill after the process has already stopped does no harm. CONFIG is deleted
        // because ServiceMainTest uses the same file.
        if (service != null) {
            service.destroyForcibly();
        }
        CONFIG.delete();
    }

    static String config(int port, String level, File logs) {
        return "<SERVERPORT>" + port + "</SERVERPORT><CONNECTION_TYPE>IP</CONNECTION_TYPE>"
                + "<CONFIRM_OPERATION>Yes</CONFIRM_OPERATION><CONFIG_WATCHER>ON</CONFIG_WATCHER>"
                + "<LOG><TYPE>" + level + "</TYPE><PATH>" + logs + "</PATH></LOG>";
    }

    /**
     * Concatenates every Connector*.log in the folder, so out.txt is never included. listFiles
     * gives no fixed order, so callers only test contains.
     */
    static String logs(File folder) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : folder.listFiles((d, name) -> name.startsWith("Connector") && name.endsWith(".log"))) {
            sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Polls every 100 ms, up to tenths times, until the port's state matches up, then checks once
     * more. For example, tenths 150 waits about 15 s at most. A null first element from send
     * counts as nothing listening.
     */
    static boolean waitFor(int port, boolean up, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths && (send("GET", port, null)[0] != null) != up; i++) {
            Thread.sleep(100);
        }
        return (send("GET", port, null)[0] != null) == up;
    }

    @Test
    public void restartsOnConfigChangeAndStopsOnSigterm() throws Exception {
        File home = temp.newFolder();
        File logs = temp.newFolder();
        write(CONFIG, config(19110, "SYSTEM", logs));
        // user.home points at home so cod.dat is written into the temp folder. Output and errors
        // go to out.txt, which logs skips.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), ServiceMain.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(logs, "out.txt")).start();
        assertTrue(waitFor(19110, true, 150));
        // At level SYSTEM the first start logs no Start server line; after the switch to VERBOSE
        // the restart does, as checked below.
        assertFalse(logs(logs).contains("Start server"));

        // The watcher registers just after the port opens; write again if a change came too early.
        for (int i = 0; i < 5; i++) {
            write(CONFIG, config(19111, "VERBOSE", logs));
            if (waitFor(19111, true, 20)) {
                break;
            }
        }
        // The restarted server answers GET / with 404 on the new port, while the old port closes.
        assertEquals("404", send("GET", 19111, null)[0]);
        assertTrue(waitFor(19110, false, 20));
        assertTrue(logs(logs).contains("Start server 19111"));

        // The restart saved cod.dat already; SIGTERM must save it again.
        File cod = new File(home, "cod.dat");
        // Deleting the file first proves that the one found afterwards was written at shutdown.
        assertTrue(cod.delete());
        service.destroy();
        // destroy sends SIGTERM on Unix; the 20 s bound fails the test if the shutdown hangs.
        assertTrue(service.waitFor(20, TimeUnit.SECONDS));
        assertTrue(cod.exists());
        assertEquals(null, send("GET", 19111, null)[0]);
    }
}
