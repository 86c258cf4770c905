/*
 * Starts one HTTP service for the whole class, pointed at a shared Terminal with TRIPLEACK on and
 * field 4 forced to hex output, then drives it as a cashier would, through java.net.http and a raw
 * socket. Each test posts XML request bodies and reads the XML or HTML answer. Where it matters,
 * the test then checks on the terminal side which packets, ACKs and EOT arrived, in order, by
 * calling its next queue. Tests that need an exchange that never finishes start their own silent
 * Terminal and send one request to it with an ipaddr element, so the shared terminal stays free.
 * The service and terminal are static and shared, so a test can meet an exchange that an earlier
 * test is still ending; statusBusyAndTimeout polls for that.
 */
package ru.galtatra.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.Utils;
import ru.galtatra.xml.Response;
import standin.Terminal;

/** Jobs 5-8 and 12: cashier requests through the running HTTP service to the terminal stand-in. */
public class PaymentRequestTest {
    static final int PORT = 19201;
    static final String URL = "http://127.0.0.1:" + PORT;
    /** Nothing listens here. */
    static final String DEAD = "<ipaddr>127.0.0.1:19204</ipaddr>";
    /**
     * HTTP/1.1 is forced so the client never offers the HTTP/2 upgrade that java.net.http tries by
     * default on plain http URLs.
     */
    static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static Terminal terminal;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the Terminal take any free port; getPort reads it back for IPADDRESS below,
        // making this terminal the service's default target.
        terminal = new Terminal(0).start();
        Map<String, String> config = new HashMap<>();
        config.put("SERVERPORT", "" + PORT);
        config.put("CONNECTION_TYPE", "IP");
        config.put("IPADDRESS", "127.0.0.1:" + terminal.getPort());
        // With TRIPLEACK the service acknowledges the terminal's answer three times, which
        // paymentRequestReturnsTerminalAnswer counts before the EOT.
        config.put("TRIPLEACK", "ON");
        // Field 4 is written in hex even when printable: "100" comes back as 313030, and the
        // Sender test reads "55" back through Response.
        config.put("OUTPUT_HEX_FIELDS", "4");
        ServiceParameters parameters = new ServiceParameters();
        parameters.fill(config);
        // The server stays up until stop in @AfterClass and serves every test in the class.
        ServiceHttpNanoServer.start(parameters);
    }

    @AfterClass
    public static void stop() throws Exception {
        ServiceHttpNanoServer.stop();
        terminal.close();
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Answers are decoded with Utils.defaultCharset, the same charset post uses to encode
        // request bodies.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString(Utils.defaultCharset()));
    }

    /** POSTs a request body (wrapped in request) as the cashier does, XML answers asked for or not. */
    static HttpResponse<String> post(String fields, boolean xml) throws Exception {
        // Without Accept text/xml the service answers errors as HTML with an HTTP status;
        // errorsCarryTheirCodes shows 400 and an h1 title instead of an errorcode element.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(URL + "/")).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<request>" + fields + "</request>", Utils.defaultCharset()));
        return send(xml ? request.header("Accept", "text/xml") : request);
    }

    static CompletableFuture<HttpResponse<String>> postLater(String fields) {
        // The POST runs on the common pool so the test thread can inspect the terminal and the
        // service while it blocks; checked exceptions are wrapped because a Supplier cannot throw
        // them, and they surface from get as ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return post(fields, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(URL + path)));
    }

    static Terminal silentTerminal() throws Exception {
        // silent is set before start; the tests below see the request packet arrive but no answer,
        // so the exchange stays open until timeout, cancellation or the cashier leaving.
        Terminal silent = new Terminal(0);
        silent.silent = true;
        return silent.start();
    }

    /**
     * One request carrying this element goes to the given terminal instead of the configured
     * IPADDRESS.
     */
    static String at(Terminal t) {
        return "<ipaddr>127.0.0.1:" + t.getPort() + "</ipaddr>";
    }

    @Test
    public void paymentRequestReturnsTerminalAnswer() throws Exception {
        // Raised only for this request and reset right after, so the other tests see the
        // terminal's default.
        terminal.waitPackets = 1;
        // Field 11 with hex="true" is parsed as the raw bytes 1 and 2; the terminal receives them
        // as SAF_FORCED_REQUEST.
        HttpResponse<String> answer = post("<field id=\"0\">1</field><field id=\"4\">100</field>"
                + "<field id=\"11\" hex=\"true\">01 02</field>", true);
        terminal.waitPackets = 0;
        assertEquals(200, answer.statusCode());
        String body = answer.body();
        assertTrue(body, body.contains("<field id=\"3\">0</field>"));
        // field 4 is one of OUTPUT_HEX_FIELDS, field 11 holds control characters
        assertTrue(body, body.contains("<field hex=\"true\" id=\"4\">313030</field>"));
        assertTrue(body, body.contains("<field hex=\"true\" id=\"11\">0102</field>"));
        // The terminal queues received SAParam packets and control strings such as "ACK" and "EOT"
        // in arrival order, so the request comes first.
        SAParam request = (SAParam) terminal.next(5);
        assertArrayEquals(new byte[] {1, 2}, request.getBytes(ID.SAF_FORCED_REQUEST));
        // The request carried no model number, so this value was added by the service.
        assertEquals("CON:SW:DCS;2.0.12.3;SA:;2;", request.getString(ID.SAF_MODELNO));
        // the answer was delivered: three ACKs (TRIPLEACK) and EOT
        for (int i = 0; i < 3; i++) {
            assertEquals("ACK", terminal.next(5));
        }
        assertEquals("EOT", terminal.next(5));
    }

    @Test
    public void cashierGoneEndsTheExchangeWithEot() throws Exception {
        Terminal silent = silentTerminal();
        String body = "<request><field id=\"0\">1</field>" + at(silent) + "<timeout>30</timeout></request>";
        // A raw socket is used so the test decides when the connection closes, which HttpClient
        // does not expose.
        try (Socket cashier = new Socket("127.0.0.1", PORT)) {
            // Content-Length uses the character count, which equals the byte count only because
            // this body is plain ASCII.
            cashier.getOutputStream().write(("POST / HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(Utils.defaultCharset()));
            // Waiting for the packet makes sure the exchange is running before the socket closes.
            assertTrue(silent.next(5) instanceof SAParam);
        } // the cashier closes the connection: the exchange is cancelled, long before its timeout
        // The EOT must arrive within 5 seconds, although the request allowed 30.
        assertEquals("EOT", silent.next(5));
        silent.close();
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        // An empty request is answered with error code 4 in XML.
        HttpResponse<String> empty = post("", true);
        assertTrue(empty.body(), empty.body().contains("<errorcode>4</errorcode>"));
        empty = post("", false);
        assertEquals(400, empty.statusCode());
        assertTrue(empty.body(), empty.body().startsWith("<h1>FIELD_ERROR</h1>"));
        // A request to an address where nothing listens ends with error code 13.
        HttpResponse<String> dead = post("<field id=\"0\">1</field>" + DEAD, true);
        assertTrue(dead.body(), dead.body().contains("<errorcode>13</errorcode>"));
    }

    @Test
    public void statusBusyAndTimeout() throws Exception {
        // When idle, GET / answers 404 with WORK in the body; this waits up to 20 × 100 ms = 2 s
        // for that state.
        for (int i = 0; i < 20 && get("/").statusCode() != 404; i++) {
            Thread.sleep(100); // an earlier exchange may still be ending
        }
        assertTrue(get("/").body().contains("WORK"));
        Terminal silent = silentTerminal();
        // A 3-second timeout is short enough for the first request to end within this test.
        String request = "<field id=\"0\">1</field>" + at(silent) + "<timeout>3</timeout>";
        CompletableFuture<HttpResponse<String>> first = postLater(request);
        assertTrue(silent.next(5) instanceof SAParam);
        Thread.sleep(300);
        // While an exchange runs, GET / answers 200 with ACTIVE.
        HttpResponse<String> status = get("/");
        assertEquals(200, status.statusCode());
        assertTrue(status.body().contains("ACTIVE"));
        // A second request while busy is refused at once with code 16, and the first one keeps
        // running.
        assertTrue(post(request, true).body().contains("<errorcode>16</errorcode>"));
        // get blocks until the first request reaches its 3-second timeout, which ends it with code
        // 1.
        assertTrue(first.get().body().contains("<errorcode>1</errorcode>"));
        assertEquals(404, get("/").statusCode());
        silent.close();
    }

    @Test
    public void settingsFaviconAndCors() throws Exception {
        assertEquals(200, get("/settings").statusCode());
        // This is a CORS preflight: OPTIONS with an Origin header must get a wildcard origin,
        // allowed methods that include POST, and an allowed-headers list.
        HttpResponse<String> options = send(HttpRequest.newBuilder(URI.create(URL + "/"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://shop"));
        assertEquals(200, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(options.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));
        assertTrue(options.headers().firstValue("Access-Control-Allow-Headers").isPresent());

        // The relative path means the tests must run with the project root as the working folder.
        byte[] icon = Files.readAllBytes(new File("favicon.ico").toPath()); // shipped, served from the working folder
        HttpResponse<byte[]> whole = http.send(HttpRequest.newBuilder(URI.create(URL + "/favicon.ico")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(icon, whole.body());
        String etag = whole.headers().firstValue("ETag").get();
        // bytes=2-4 is inclusive, so 3 bytes come back with status 206 and Content-Range "bytes
        // 2-4/" plus the full size.
        HttpResponse<String> part = send(HttpRequest.newBuilder(URI.create(URL + "/favicon.ico")).header("Range", "bytes=2-4"));
        assertEquals(206, part.statusCode());
        assertEquals(3, part.body().length());
        assertEquals("bytes 2-4/" + icon.length, part.headers().firstValue("Content-Range").get());
        // Sending back the ETag of the full response gives 304 Not Modified.
        assertEquals(304, send(HttpRequest.newBuilder(URI.create(URL + "/favicon.ico")).header("If-None-Match", etag)).statusCode());
    }

    @Test
    public void closeOpenConnectionCancelsTerminalsExchange() throws Exception {
        Terminal silent = silentTerminal();
        // Field 5 holds the terminal ID, T1, which closeOpenConnection looks up below.
        CompletableFuture<HttpResponse<String>> running = postLater("<field id=\"0\">1</field><field id=\"5\">T1</field>"
                + at(silent) + "<timeout>20</timeout>");
        assertTrue(silent.next(5) instanceof SAParam);
        HttpRequest.Builder close = HttpRequest.newBuilder(URI.create(URL + "/command/closeOpenConnection?TerminalId=T1"))
                .POST(HttpRequest.BodyPublishers.noBody());
        // Closing by TerminalId cancels the running exchange, and its pending POST then answers
        // with code 15.
        assertEquals(200, send(close).statusCode());
        assertTrue(running.get().body().contains("<errorcode>15</errorcode>"));
        // The builder is reused with only its URI changed; the Origin header added here stays on
        // it for the later requests too.
        HttpResponse<String> unknown = send(close.uri(URI.create(URL + "/command/closeOpenConnection?TerminalId=T2"))
                .header("Origin", "http://shop"));
        // An unknown terminal gives 404, and even this error carries the CORS header.
        assertEquals(404, unknown.statusCode());
        assertEquals("*", unknown.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // Without TerminalId the command answers 400.
        assertEquals(400, send(close.uri(URI.create(URL + "/command/closeOpenConnection"))).statusCode());
        // a terminal whose exchange was deleted (code 13) has nothing to abort
        assertTrue(post("<field id=\"0\">1</field><field id=\"5\">T9</field>" + DEAD, true).body().contains("<errorcode>13</errorcode>"));
        assertEquals(404, send(close.uri(URI.create(URL + "/command/closeOpenConnection?TerminalId=T9"))).statusCode());
        silent.close();
    }

    @Test
    public void senderGetsAnswerThatResponseReads() throws Exception {
        Terminal own = new Terminal(0).start();
        // setAddress returns true for a host:port it accepts; the address is static state in
        // Sender, changed again below.
        assertTrue(Sender.setAddress("127.0.0.1:" + PORT));
        // sendFile posts the bytes and returns code, message and body as an HTTPResponse.
        HTTPResponse answer = Sender.sendFile(("<request><field id=\"0\">1</field><field id=\"4\">55</field>" + at(own)
                + "</request>").getBytes(Utils.defaultCharset()));
        assertEquals(200, answer.getCode());
        assertEquals("OK", answer.getMessage());
        Response response = new Response();
        // XMLToSA returns 0 when the answer parses as a success; for the empty request below it
        // returns the errorcode, 4.
        assertEquals(0, response.XMLToSA(new ByteArrayInputStream(answer.getBody().getBytes(Utils.defaultCharset())), true));
        assertEquals("55", response.getSaParam().getString(ID.SAF_STAN)); // came back hex
        assertEquals("0", response.getSaParam().getString(ID.SAF_RESULT));

        answer = Sender.sendFile("<request></request>".getBytes(Utils.defaultCharset()));
        assertEquals(4, new Response().XMLToSA(new ByteArrayInputStream(answer.getBody().getBytes(Utils.defaultCharset())), true));
        Sender.setAddress("127.0.0.1:19204");
        // With nothing listening at the address, sendFile returns null.
        assertNull(Sender.sendFile("<request/>".getBytes(Utils.defaultCharset())));
        own.close();
    }
}
