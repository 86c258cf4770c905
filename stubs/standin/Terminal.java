/*
 * Stand-in for the payment terminal (a device, not rebuilt here). A TCP server on a loopback port
 * that speaks the SA framing of SADecoder: STX, little-endian length, id/length/data fields,
 * CRC16 from CrcHelper, ACK/NAK/EOT. It acknowledges a request, may send wait packets (operation
 * 21), a cashier forced request (operation 52) or a custom command (operation 63) first, then
 * answers with the fields it received and a result field, and reads the service's ACK(s)/EOT.
 * With COM, socat links a pseudo-terminal to it: pty,raw,echo=0,link=/dev/ttyUSB9 tcp:127.0.0.1:PORT
 *
 * Usage: java standin.Terminal PORT [--wait N] [--silent] [--cashier] [--custom MODE]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.CrcHelper;

public class Terminal implements Runnable {
    /** Wait packets sent before the answer, one a second. */
    public int waitPackets;
    /** Acknowledge requests and never answer. */
    public boolean silent;
    /** Ask the cashier (operation 52) before answering; the cashier's answer goes into the result. */
    public boolean cashier;
    /** CMD_MODE2 of a custom command (operation 63) sent before answering, or null. */
    public String customMode;
    /** Slip number put into each answer (SAF_SETT_CRED_VOID_CNT), or null to echo the request's. */
    public String slip;
    /** Every packet received, and what ended each exchange: "ACK"/"NAK"/"EOT" markers. */
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    private final ServerSocket server;
    private volatile Socket client;

    public Terminal(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        Terminal terminal = new Terminal(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--wait": terminal.waitPackets = Integer.parseInt(args[++i]); break;
                case "--silent": terminal.silent = true; break;
                case "--cashier": terminal.cashier = true; break;
                case "--custom": terminal.customMode = args[++i]; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        System.out.println("Terminal stand-in on 127.0.0.1:" + terminal.getPort());
        terminal.run();
    }

    public Terminal start() {
        Thread thread = new Thread(this, "terminal-" + getPort());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // connection ended; wait for the next one
            }
        }
    }

    /** Sends a packet of the terminal's own (a listening service receives it) and acknowledges replies. */
    public void send(SAParam packet) throws IOException {
        client.getOutputStream().write(frame(packet));
    }

    /** Ends the terminal's own exchange. */
    public void sendEOT() throws IOException {
        client.getOutputStream().write(SADecoder.EOT);
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            SAParam request = readPacket(in, out);
            if (request == null) {
                return;
            }
            String operation = request.getString(ID.SAF_OPER_ID);
            if ("21".equals(operation) || "52".equals(operation) || "63".equals(operation)) {
                continue; // the service's reply to a packet of the terminal's own
            }
            if (silent) {
                continue;
            }
            SAParam answer = new SAParam();
            request.copy(answer);
            for (int i = 0; i < waitPackets; i++) {
                pause(1000);
                SAParam wait = new SAParam();
                wait.putString(ID.SAF_OPER_ID, "21");
                exchange(wait, in, out, false);
            }
            if (cashier) {
                SAParam forced = new SAParam();
                forced.putString(ID.SAF_OPER_ID, "52");
                forced.putString(ID.SAF_CMD_MODE1, "1");
                forced.putString(ID.SAF_FORCED_REQUEST, "Confirm?");
                SAParam reply = exchange(forced, in, out, true);
                if (reply != null && reply.getString(ID.SAF_FORCED_RESPONSE) != null) {
                    answer.putString(ID.SAF_FORCED_RESPONSE, reply.getString(ID.SAF_FORCED_RESPONSE));
                }
            }
            if (customMode != null) {
                SAParam custom = new SAParam();
                custom.putString(ID.SAF_OPER_ID, "63");
                custom.putString(ID.SAF_CMD_MODE2, customMode);
                boolean executed = Arrays.asList("16", "17", "18", "50").contains(customMode);
                exchange(custom, in, out, executed);
                if (!executed) {
                    continue; // a custom command that is not executed is the service's final answer
                }
            }
            answer.putString(ID.SAF_RESULT, "0");
            if (slip != null) {
                answer.putString(ID.SAF_SETT_CRED_VOID_CNT, slip);
            }
            out.write(frame(answer));
            // the service ends the exchange with ACK(s) and EOT once the cashier has the answer
            int b;
            while ((b = readByte(in, 60000)) >= 0 && b != SADecoder.EOT) {
                if (b == SADecoder.ACK) {
                    received.add("ACK");
                } else if (b == SADecoder.STX) {
                    // delivery control: the cashier's repeated request confirms the answer
                    received.add(readFrame(in));
                    out.write(SADecoder.ACK);
                }
            }
            received.add("EOT");
        }
    }

    /** Sends a packet, waits for its ACK and, when a reply is expected, for the reply packet. */
    private SAParam exchange(SAParam packet, InputStream in, OutputStream out, boolean reply) throws IOException {
        out.write(frame(packet));
        int b = readByte(in, 10000);
        if (b != SADecoder.ACK) {
            throw new IOException("no ACK: " + b);
        }
        return reply ? readPacket(in, out) : null;
    }

    /** Reads one packet, answering NAK to a bad CRC and ACK to a good one; null at EOT or end. */
    private SAParam readPacket(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int b = readByte(in, 0);
            if (b < 0) {
                return null;
            }
            if (b == SADecoder.EOT) {
                received.add("EOT");
                continue;
            }
            if (b != SADecoder.STX) {
                continue;
            }
            int length = readByte(in, 5000) | readByte(in, 5000) << 8;
            byte[] packet = new byte[length + 5];
            packet[0] = SADecoder.STX;
            packet[1] = (byte) length;
            packet[2] = (byte) (length >> 8);
            for (int i = 3; i < packet.length; i++) {
                packet[i] = (byte) readByte(in, 5000);
            }
            byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, length + 3);
            if (!Arrays.equals(crc, Arrays.copyOfRange(packet, length + 3, length + 5))) {
                received.add("NAK");
                out.write(SADecoder.NAK);
                continue;
            }
            SAParam param = new SAParam();
            try {
                param.init(packet, 3, length);
            } catch (Exception e) {
                throw new IOException(e);
            }
            received.add(param);
            out.write(SADecoder.ACK);
            return param;
        }
    }

    private static void pause(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Reads the rest of a packet after its STX (no CRC check). */
    private SAParam readFrame(InputStream in) throws IOException {
        int length = readByte(in, 5000) | readByte(in, 5000) << 8;
        byte[] data = new byte[length];
        for (int i = 0; i < length + 2; i++) {
            int b = readByte(in, 5000);
            if (i < length) {
                data[i] = (byte) b;
            }
        }
        SAParam param = new SAParam();
        try {
            param.init(data, 0, length);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return param;
    }

    private int readByte(InputStream in, int timeoutMs) throws IOException {
        client.setSoTimeout(timeoutMs);
        try {
            return in.read();
        } catch (SocketTimeoutException e) {
            return -1;
        }
    }

    /** STX, length, the fields in id order, CRC16. */
    public static byte[] frame(SAParam param) {
        int size = param.getSize();
        byte[] packet = new byte[size + 5];
        packet[0] = SADecoder.STX;
        packet[1] = (byte) size;
        packet[2] = (byte) (size >> 8);
        int pos = 3;
        for (ID id : ID.values()) {
            byte[] data = param.getBytes(id);
            if (data != null) {
                packet[pos++] = (byte) id.getValue();
                packet[pos++] = (byte) data.length;
                packet[pos++] = (byte) (data.length >> 8);
                System.arraycopy(data, 0, packet, pos, data.length);
                pos += data.length;
            }
        }
        byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, pos);
        packet[pos] = crc[0];
        packet[pos + 1] = crc[1];
        return packet;
    }

    /** Polls the next received item. */
    public Object next(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }
}
