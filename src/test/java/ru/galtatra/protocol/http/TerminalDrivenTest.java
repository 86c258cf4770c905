/*
 * Each test starts the service with its own settings on port 19300 through ServiceParameters and
 * ServiceHttpNanoServer.start, after @Before has made a fresh Terminal and Cashier on free ports.
 * @After stops the server, the socat processes and both of those. Requests go out through
 * HttpURLConnection and block until the exchange ends. What the terminal received is then read
 * with packet, which scans its queue for one operation. For serial-line tests, socat links a
 * pseudo-terminal path under /dev to the Terminal's TCP port, so the COM code reaches the same
 * Terminal; these tests need socat and write access to /dev.
 */
package ru.galtatra.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import standin.Cashier;
import standin.Terminal;

/**
 * Jobs 13-15 through the running PC service: the terminal's own packets on a listened COM port,
 * cashier forced requests and custom commands. The serial line is a socat pseudo-terminal linked
 * to the terminal stand-in.
 */
public class TerminalDrivenTest {
    /**
     * %s takes extra request elements such as ncom; field 4's value 77 is expected back in every
     * successful answer.
     */
    static final String REQUEST = "<request><field id=\"0\">1</field><field id=\"4\">77</field>%s</request>";

    private final List<Process> ptys = new ArrayList<>();
    private Terminal terminal;
    private Cashier cashier;

    @Before
    public void standIns() throws IOException {
        terminal = new Terminal(0).start();
        cashier = new Cashier(0).start();
    }

    @After
    public void stop() throws IOException {
        ServiceHttpNanoServer.stop();
        ptys.forEach(Process::destroy);
        terminal.close();
        cashier.close();
    }

    /** Starts the service as ServiceMain does, from config keys and values. */
    static void startService(int port, String... config) {
        Map<String, String> map = new HashMap<>();
        map.put("SERVERPORT", String.valueOf(port));
        // The config must alternate keys and values; an odd count makes config[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < config.length; i += 2) {
            map.put(config[i], config[i + 1]);
        }
        ServiceParameters parameters = new ServiceParameters();
        parameters.fill(map);
        ServiceHttpNanoServer.start(parameters);
    }

    /** POSTs a request as the cashier software does and returns the answer's body. */
    static String post(int port, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.setRequestProperty("Accept", "text/xml");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // For a status of 400 or above, HttpURLConnection's getInputStream throws, so the error
        // stream holds the body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The next packet with this operation the terminal received before an EOT, or null. */
    static SAParam packet(Terminal terminal, String operation) throws InterruptedException {
        Object item;
        // ACKs and packets of other operations are skipped. The scan stops with null on EOT or
        // when next returns null, and items after a match stay queued.
        while ((item = terminal.next(10)) != null && !"EOT".equals(item)) {
            if (item instanceof SAParam && operation.equals(((SAParam) item).getString(ID.SAF_OPER_ID))) {
                return (SAParam) item;
            }
        }
        return null;
    }

    private void pty(String link) throws Exception {
        // socat creates a raw pseudo-terminal at link and relays it to the Terminal's TCP port;
        // its output is discarded so an unread pipe cannot block it.
        ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + terminal.getPort())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // Waits up to 50 × 100 ms = 5 s for the link, then returns whether or not it appeared.
        for (int i = 0; i < 50 && !new File(link).exists(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void listensOnComServesTheTerminalAndLetsHttpThrough() throws Exception {
        // the port appears only after the first open failed and the port search ran
        startService(19300, "CONNECTION_TYPE", "COM", "CONNECTION_COM_PORT", "/dev/ttyUSB91", "AUTO_SEARCH", "yes");
        // The pause lets the service fail its first open of the missing port before the
        // pseudo-terminal exists.
        Thread.sleep(1000);
        pty("/dev/ttyUSB91");
        // Waits up to 300 × 100 ms = 30 s for the exchange to reach WORK over the serial line.
        for (int i = 0; i < 300 && !FactoryExchange.getInstance().getStateExchange(PosExchange.Status.WORK); i++) {
            Thread.sleep(100);
        }
        // The terminal starts its own operation 63 with mode 17 and STAN 5; the service's reply
        // must echo STAN 5 with result 0.
        SAParam own = new SAParam();
        own.putString(ID.SAF_OPER_ID, "63");
        own.putString(ID.SAF_CMD_MODE2, "17");
        own.putString(ID.SAF_STAN, "5");
        terminal.send(own);
        SAParam reply = packet(terminal, "63");
        assertNotNull("no reply to the terminal's own command", reply);
        assertEquals("0", reply.getString(ID.SAF_RESULT));
        assertEquals("5", reply.getString(ID.SAF_STAN));
        // The terminal ends its own exchange so that the line is free for the HTTP request that
        // follows.
        terminal.sendEOT();

        String answer = post(19300, String.format(REQUEST, ""));
        assertTrue(answer, answer.contains("<field id=\"3\">0</field><field id=\"4\">77</field>"));
    }

    @Test
    public void cashierForcedRequestGoesToTheCashierAndBack() throws Exception {
        // With cashier set, the terminal's exchange carries a question that the service passes to
        // the Cashier at IPADDRESS_GUI; the reply returns in field 12.
        terminal.cashier = true;
        startService(19300, "CONNECTION_TYPE", "IP", "IPADDRESS", "127.0.0.1:" + terminal.getPort(),
                "IPADDRESS_GUI", "127.0.0.1:" + cashier.getPort());
        String answer = post(19300, String.format(REQUEST, ""));
        // Polled only after post returns, since post blocks until the whole exchange, including
        // the Cashier's part, is done.
        String asked = cashier.received.poll(5, TimeUnit.SECONDS);
        assertTrue(asked, asked.contains("<type>1</type><data>Confirm?</data>"));
        assertTrue(answer, answer.contains("<field id=\"12\">Confirm? - OK</field>"));
    }

    @Test
    public void customCommandOverTheSerialLineIsAnswered() throws Exception {
        pty("/dev/ttyUSB92");
        // Mode 16 is answered by the service itself with an operation 63 reply, and the normal
        // answer then reaches the cashier.
        terminal.customMode = "16";
        startService(19300, "CONNECTION_TYPE", "IP");
        // CONNECTION_TYPE is IP with no IPADDRESS, so the serial port given in ncom is the only
        // way this request reaches the terminal.
        String answer = post(19300, String.format(REQUEST, "<ncom>/dev/ttyUSB92</ncom>"));
        SAParam reply = packet(terminal, "63");
        assertEquals("16", reply.getString(ID.SAF_CMD_MODE2));
        assertEquals("0", reply.getString(ID.SAF_RESULT));
        assertTrue(answer, answer.contains("<field id=\"3\">0</field><field id=\"4\">77</field>"));
    }

    @Test
    public void customCommandOfAnotherModeIsTheAnswer() throws Exception {
        // With mode 20 the custom command itself becomes the HTTP answer (field 0 63, field 10
        // 20), and no reply packet goes back to the terminal.
        terminal.customMode = "20";
        startService(19300, "CONNECTION_TYPE", "IP", "IPADDRESS", "127.0.0.1:" + terminal.getPort());
        String answer = post(19300, String.format(REQUEST, ""));
        assertTrue(answer, answer.contains("<field id=\"0\">63</field><field id=\"10\">20</field>"));
        assertEquals(null, packet(terminal, "63"));
    }
}
