package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ServiceMainTest {
    /** The config folder of the PC service on Linux. */
    static final File CONFIG = new File("/etc/Connector.xml");

    /** Writes the main config, starts ServiceMain.main as the daemon does and waits for the port. */
    static Thread startService(String configBody, int port) throws Exception {
        Files.write(CONFIG.toPath(), ("<ROOT><SERVERPORT>" + port + "</SERVERPORT>" + configBody + "</ROOT>")
                .getBytes(StandardCharsets.UTF_8));
        Thread main = new Thread(() -> ServiceMain.main(new String[0]), "service-main");
        main.setDaemon(true);
        main.start();
        for (int i = 0; i < 100 && get(port, "/")[0] == null; i++) {
            Thread.sleep(100);
        }
        return main;
    }

    /** Returns {status, body}, or {null, null} while nothing listens. */
    static String[] get(int port, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new String[] {String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        } catch (IOException e) {
            return new String[] {null, null};
        }
    }

    @After
    public void stop() throws Exception {
        ServiceMain.serviceStopServer(null);
        CONFIG.delete();
    }

    @Test
    public void startsFromConfigAndAnswersWork() throws Exception {
        Thread main = startService("<CONNECTION_TYPE>IP</CONNECTION_TYPE>", 19015);
        String[] answer = get(19015, "/");
        assertEquals("404", answer[0]);
        assertTrue(answer[1], answer[1].contains("WORK"));
        ServiceMain.serviceStopServer(null);
        main.join(10000);
        assertEquals(null, get(19015, "/")[0]);
    }
}
