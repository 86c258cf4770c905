/*
 * Stand-in for the cashier software (a program of the shop, not rebuilt here) that CashierRequest
 * asks during a cashier forced request. A TCP server on a loopback port: it reads one
 * <request><timeout/><type/><data/><adata/></request> of GUIXmlDialog per connection, answers
 * <response><type/><data/><adata/></response> and closes the connection (the service reads the
 * answer up to its end). The answer echoes the type, carries the cashier's answer code in <data>
 * (1 OK, 2 yes, 4 cancel, 8 no, 16 timeout, 32 escape, 64 error) and the request's <data> (the
 * question) with " - OK" in <adata>.
 *
 * Usage: java standin.Cashier PORT [CODE]   (then IPADDRESS_GUI 127.0.0.1:PORT in connector.xml)
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Cashier implements Runnable {
    /** The answer code sent in <data>. */
    public volatile String code = "1";
    /** Every request received, as text. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final ServerSocket server;

    public Cashier(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        Cashier cashier = new Cashier(Integer.parseInt(args[0]));
        if (args.length > 1) {
            cashier.code = args[1];
        }
        System.out.println("Cashier stand-in on 127.0.0.1:" + cashier.getPort());
        cashier.run();
    }

    public Cashier start() {
        Thread thread = new Thread(this, "cashier-" + getPort());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                byte[] request = readRequest(socket.getInputStream());
                received.add(new String(request, "windows-1251"));
                socket.getOutputStream().write(answer(request));
            } catch (Exception e) {
                // connection ended; wait for the next one
            }
        }
    }

    /** Reads up to the end of the root element: the service keeps the connection open. */
    private static byte[] readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            request.write(b);
            String text = request.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("</request>") || text.endsWith("<request/>")) {
                break;
            }
        }
        return request.toByteArray();
    }

    private byte[] answer(byte[] request) throws Exception {
        Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        sb.append("<type>").append(text(in, "type", "1")).append("</type>");
        sb.append("<data>").append(code).append("</data>");
        sb.append("<adata>").append(text(in, "data", "")).append(" - OK</adata>");
        return sb.append("</response>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Document document, String tag, String missing) {
        NodeList nodes = document.getElementsByTagName(tag);
        String value = nodes.getLength() > 0 ? nodes.item(0).getTextContent() : missing;
        return value.replace("&", "&amp;").replace("<", "&lt;");
    }
}
