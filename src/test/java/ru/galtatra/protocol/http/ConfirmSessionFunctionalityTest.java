package ru.galtatra.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.galtatra.protocol.http.TerminalDrivenTest.packet;
import static ru.galtatra.protocol.http.TerminalDrivenTest.post;
import static ru.galtatra.protocol.http.TerminalDrivenTest.startService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import standin.Terminal;

/**
 * Jobs 9-11 through the running PC service and the terminal stand-in: confirmed operations,
 * delivery control with session ids and the terminal functionality file.
 */
public class ConfirmSessionFunctionalityTest {
    /**
     * A folder under the temp directory serves as the home folder, so cod.dat is written there.
     */
    static final File HOME = new File(System.getProperty("java.io.tmpdir"), "issue5-home");
    static final File COD = new File(HOME, "cod.dat");
    /** The install folder of the PC service on Linux. */
    static final File FUNCTIONALITY = new File("/etc/terminalfunctionality.xml");

    static {
        // cod.dat lives in the user's home folder
        HOME.mkdirs();
        // Set in the static block, so it is in place before any test starts the service.
        System.setProperty("user.home", HOME.getPath());
    }

    private Terminal terminal;

    @Before
    public void standIn() throws IOException {
        terminal = new Terminal(0).start();
    }

    @After
    public void stop() throws IOException {
        ServiceHttpNanoServer.stop();
        terminal.close();
        FUNCTIONALITY.delete();
        COD.delete();
    }

    private void start(String... config) {
        String[] all = Arrays.copyOf(config, config.length + 4);
        all[config.length] = "CONNECTION_TYPE";
        all[config.length + 1] = "IP";
        all[config.length + 2] = "IPADDRESS";
        all[config.length + 3] = "127.0.0.1:" + terminal.getPort();
        startService(19301, all);
    }

    private String post(String fields) throws IOException {
        // Every request carries field 0 with operation 1.
        return TerminalDrivenTest.post(19301, "<request><field id=\"0\">1</field>" + fields + "</request>");
    }

    /** The request the terminal got; waits until the service has ended that exchange. */
    private SAParam sent() throws InterruptedException {
        SAParam request = packet(terminal, "1");
        // Waits up to 100 × 100 ms, about 10 s, while an exchange is still active. Clearing
        // received keeps old messages out of the next check.
        for (int i = 0; i < 100 && FactoryExchange.getInstance().getStateExchange(PosExchange.Status.ACTIVE); i++) {
            Thread.sleep(100);
        }
        terminal.received.clear();
        return request;
    }

    @Test
    public void confirmedOperationGoesIntoTheNextRequestAndIsKeptInCodDat() throws Exception {
        LinkedList<ConfirmOperationData> before = new LinkedList<>();
        before.add(new ConfirmOperationData("T1", "77", "1"));
        // cod.dat starts with T1 confirmed at slip 77, status 1.
        ConfirmOperationData.saveConfirms(COD, before);
        start("CONFIRM_OPERATION", "yes");
        terminal.slip = "101";
        post("<field id=\"5\">T1</field>");
        SAParam request = sent();
        // T1's stored slip and status go into fields 13 and 14 of the request to the terminal.
        assertEquals("77", request.getString(ID.SAF_SETT_CRED_VOID_CNT));
        assertEquals("1", request.getString(ID.SAF_SETT_DEB_VOID_CNT));
        terminal.slip = "5";
        post("<field id=\"5\">T2</field>");
        request = sent();
        // T2 has no stored entry, so both fields are sent as "0".
        assertEquals("0", request.getString(ID.SAF_SETT_CRED_VOID_CNT));
        assertEquals("0", request.getString(ID.SAF_SETT_DEB_VOID_CNT));
        ServiceHttpNanoServer.stop();

        LinkedList<ConfirmOperationData> saved = new LinkedList<>();
        ConfirmOperationData.loadConfirms(COD, saved);
        // The file now holds each terminal's newest slip, 101 for T1 and 5 for T2; T1's slip 77 is
        // gone.
        assertEquals("[Terminal: T1 Response: 1 Slip: 101, Terminal: T2 Response: 1 Slip: 5]", saved.toString());
    }

    @Test
    public void repeatedRequestConfirmsAndEndsTheSession() throws Exception {
        start("CONTROL_SEND_DATA", "yes", "CONTROL_SEND_DATA_TIMEOUT", "10");
        String request = "<field id=\"4\">9</field><sessionID>S1</sessionID>";
        // The first post with session S1 runs the operation and echoes STAN 9; the same post again
        // confirms the session with errorcode 0.
        assertTrue(post(request).contains("<field id=\"4\">9</field>"));
        assertTrue(post(request).contains("<errorcode>0</errorcode>"));
        // A request without a session id runs at once and gets result 0.
        assertTrue(post("<field id=\"4\">8</field>").contains("<field id=\"3\">0</field>")); // a sale at once
        assertEquals("9", packet(terminal, "1").getString(ID.SAF_STAN));
        assertEquals("ACK", terminal.next(5));
        assertEquals("9", ((SAParam) terminal.next(5)).getString(ID.SAF_STAN));
        assertEquals("EOT", terminal.next(5));
        // the ended session's exchange is stopped once: one EOT, then the sale's own exchange
        assertEquals("8", ((SAParam) terminal.next(5)).getString(ID.SAF_STAN));
        assertEquals("ACK", terminal.next(5));
        assertEquals("EOT", terminal.next(5));
        String ended = post(request);
        // After confirmation the session counts as ended, so reusing S1 gives errorcode 17.
        assertTrue(ended, ended.contains("<errorcode>17</errorcode><errordescription>Session ID ended."));
    }

    @Test
    public void unconfirmedSessionKeepsTheDeviceUntilItsTimeoutThenEnds() throws Exception {
        start("CONTROL_SEND_DATA", "yes", "CONTROL_SEND_DATA_TIMEOUT", "2");
        // S2 gets its operation answer but, left unconfirmed, holds the device, so S3 is refused
        // with errorcode 16.
        assertTrue(post("<sessionID>S2</sessionID>").contains("<field id=\"0\">1</field>"));
        assertTrue(post("<sessionID>S3</sessionID>").contains("<errorcode>16</errorcode>"));
        packet(terminal, "1");
        assertEquals("ACK", terminal.next(5));
        assertEquals("EOT", terminal.next(5));
        // Once the timeout configured as 2 has passed and the exchange has ended with EOT, S2 is
        // reported as ended with errorcode 17.
        assertTrue(post("<sessionID>S2</sessionID>").contains("<errorcode>17</errorcode>"));
    }

    @Test
    public void functionalityRequestIsAnsweredFromTheFile() throws Exception {
        Files.write(FUNCTIONALITY.toPath(), "<terminalfunctionality><functionality>A</functionality><functionality>B</functionality></terminalfunctionality>".getBytes(StandardCharsets.UTF_8));
        start("FLAG_FUNC", "yes");
        String answer = TerminalDrivenTest.post(19301, "<request><field id=\"0\">26</field><field id=\"6\">M1</field><field id=\"7\">2</field></request>");
        // After "FAN:", each functionality entry is followed by ';', and the list is appended to
        // the model after '^'.
        assertTrue(answer, answer.contains("<field id=\"6\">M1^FAN:A;B;</field>"));
        assertNull(terminal.next(1));
    }

    @Test
    public void functionalityWithoutModelOrFromAnEmptyFile() throws Exception {
        Files.write(FUNCTIONALITY.toPath(), "<terminalfunctionality><functionality>A</functionality></terminalfunctionality>".getBytes(StandardCharsets.UTF_8));
        start("FLAG_FUNC", "yes");
        String request = "<request><field id=\"0\">26</field><field id=\"7\">2</field></request>";
        // Without a model field, field 6 holds only the functionality list.
        assertTrue(TerminalDrivenTest.post(19301, request).contains("<field id=\"6\">FAN:A;</field>"));
        // an empty file: the terminal answers
        Files.write(FUNCTIONALITY.toPath(), new byte[0]);
        String answer = TerminalDrivenTest.post(19301, request);
        assertTrue(answer, answer.contains("<field id=\"3\">0</field>"));
        assertEquals("2", packet(terminal, "26").getString(ID.SAF_PROCESSING_FLAG));
    }
}
