/*
 * Opens an SADecoder over the IP channel to a ServerSocket on a loopback port, accepts its
 * connection, and plays the far end with raw bytes on that socket. Calls that block on the peer,
 * sendSA and receiveSA, run on a single-thread executor while the test thread writes the ACK, NAK
 * or packets they wait for, then reads the DecodeStates from the Future. Each test gets a fresh
 * decoder, server and socket, closed in @After together with the executor. The last two tests use
 * the static SerialNotification watcher and count threads by name prefix across the JVM.
 */
package ru.galtatra.protocol.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.notification.SerialNotification;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.CrcHelper;

/** SA framing, CRC and the ACK/NAK/EOT rules of SADecoder over the TCP channel, a raw socket at the far end; the
 * watchers that report a lost channel to the decoder. */
public class SADecoderTest {
    ServerSocket server;
    Socket peer;
    InputStream in;
    OutputStream out;
    SADecoder decoder;
    /**
     * With one thread, submitted sendSA and receiveSA calls run strictly one after another.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void connect() throws Exception {
        // Port 0 takes a free port and backlog 1 holds the decoder's single connection until
        // accept.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Map<String, String> config = new HashMap<>();
        config.put("CONNECTION_TYPE", "IP");
        config.put("IPADDRESS", "127.0.0.1:" + server.getLocalPort());
        config.put("SA_WAIT_PACKET", "5");
        DeviceParameters parameters = parameters(config);
        decoder = new SADecoder(FactoryCommunication.getInstance().getCommunication(parameters), parameters, "test");
        decoder.init();
        decoder.open();
        // accept comes after open because the decoder's connect is what the server waits for.
        peer = server.accept();
        // A 5-second read timeout makes a missing byte fail the test instead of hanging it.
        peer.setSoTimeout(5000);
        in = peer.getInputStream();
        out = peer.getOutputStream();
        decoder.setWaitCustomCommand(false); // as PosExchange does once its request is sent
    }

    @After
    public void close() throws Exception {
        decoder.close();
        peer.close();
        server.close();
        executor.shutdownNow();
    }

    static DeviceParameters parameters(Map<String, String> config) {
        DeviceParameters parameters = new DeviceParameters();
        parameters.fill(config);
        return parameters;
    }

    static SAParam param() {
        SAParam param = new SAParam();
        param.putString(ID.SAF_OPER_ID, "1");
        // Bytes 0 and 0xFF check that binary field data passes through unchanged.
        param.putBytes(ID.SAF_FORCED_REQUEST, new byte[] {0, (byte) 0xFF});
        return param;
    }

    @Test
    public void crcAndPacketLayout() {
        // Offset 1 and length 9 leave out the leading x, so only the digits are summed; the two
        // CRC bytes come high byte first.
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xE8}, CrcHelper.GetCrc16Msb("x123456789".getBytes(), 1, 9));
        byte[] packet = decoder.makePacket(param());
        // Worked layout: start byte 2, body length 9 as little-endian 9,0, then fields as id,
        // little-endian size, data: id 0 size 1 value '1', id 11 size 2 values 0,0xFF. The CRC
        // covers the start byte as well.
        byte[] body = {2, 9, 0, 0, 1, 0, '1', 11, 2, 0, 0, (byte) 0xFF};
        byte[] crc = CrcHelper.GetCrc16Msb(body, 0, body.length);
        assertArrayEquals(new byte[] {2, 9, 0, 0, 1, 0, '1', 11, 2, 0, 0, (byte) 0xFF, crc[0], crc[1]}, packet);
    }

    @Test
    public void packetRoundTripWithResendOnNak() throws Exception {
        byte[] packet = decoder.makePacket(param());
        // sendSA blocks until the peer answers; after a NAK it resends the identical bytes, and
        // after an ACK it returns OK.
        Future<DecodeStates> sent = executor.submit(() -> decoder.sendSA(param()));
        assertArrayEquals(packet, in.readNBytes(packet.length));
        out.write(SADecoder.NAK);
        assertArrayEquals(packet, in.readNBytes(packet.length)); // sent again
        out.write(SADecoder.ACK);
        assertEquals(DecodeStates.OK, sent.get());

        SAParam received = new SAParam();
        Future<DecodeStates> read = executor.submit(() -> decoder.receiveSA(received));
        byte[] broken = packet.clone();
        // Flipping the lowest bit of the last CRC byte makes the CRC check fail, so the decoder
        // sends NAK and waits for the packet again.
        broken[broken.length - 1] ^= 1;
        out.write(broken);
        assertEquals(SADecoder.NAK, in.read());
        out.write(packet);
        assertEquals(DecodeStates.OK, read.get());
        assertEquals("1", received.getString(ID.SAF_OPER_ID));
        assertArrayEquals(new byte[] {0, (byte) 0xFF}, received.getBytes(ID.SAF_FORCED_REQUEST));

        // the exchange ends: ACK (one without TRIPLEACK) and EOT
        decoder.sendEOT(true);
        assertArrayEquals(new byte[] {SADecoder.ACK, SADecoder.EOT}, in.readNBytes(2));
    }

    @Test
    public void crcErrorsGiveUpAfterThreeNaks() throws Exception {
        byte[] broken = decoder.makePacket(param());
        // Index 3 is the first field's id byte, so the CRC fails on every copy sent.
        broken[3] ^= 1;
        Future<DecodeStates> read = executor.submit(() -> decoder.receiveSA(new SAParam()));
        for (int i = 0; i < 3; i++) {
            out.write(broken);
            assertEquals(SADecoder.NAK, in.read());
        }
        // After the third NAK the decoder gives up with CRC_ERROR instead of waiting for a fourth
        // copy.
        assertEquals(DecodeStates.CRC_ERROR, read.get());
    }

    @Test
    public void eotFromTerminalEndsTheExchange() throws Exception {
        // An EOT in place of a packet makes receiveSA end with ERR_EOT.
        out.write(SADecoder.EOT);
        assertEquals(DecodeStates.ERR_EOT, decoder.receiveSA(new SAParam()));
        assertFalse(decoder.sendEOT(true)); // nothing more is sent to a terminal that has ended
    }

    @Test
    public void commandOver64KGoesInAcknowledgedSohPackets() throws Exception {
        SAParam big = new SAParam();
        big.putString(ID.SAF_OPER_ID, "1");
        // 200000 + 40000 + 40212 bytes of field data cannot fit under one two-byte length, so
        // sendSA splits the command into SOH packets.
        big.putBytes(ID.SAF_STAN, filled(200000, 's'));
        big.putBytes(ID.SAF_FORCED_REQUEST, filled(40000, 'q'));
        big.putBytes(ID.SAF_FORCED_RESPONSE, filled(40212, 'r'));
        Future<DecodeStates> sent = executor.submit(() -> decoder.sendSA(big));
        List<byte[]> packets = new ArrayList<>();
        Map<Integer, byte[]> fields = new HashMap<>(); // a field's parts in packet order
        boolean last = false;
        while (!last) {
            // Each part is SOH, a little-endian two-byte length, that many body bytes and two CRC
            // bytes, hence length + 5 in all.
            byte[] head = in.readNBytes(3);
            assertEquals(SADecoder.SOH, head[0]);
            int length = (head[1] & 0xFF) | (head[2] & 0xFF) << 8;
            byte[] packet = Arrays.copyOf(head, length + 5);
            System.arraycopy(in.readNBytes(length + 2), 0, packet, 3, length + 2);
            // The CRC covers SOH, the length bytes and the body, which are the first length + 3
            // bytes.
            assertArrayEquals(CrcHelper.GetCrc16Msb(packet, 0, length + 3), Arrays.copyOfRange(packet, length + 3, length + 5));
            // The nine bytes after the length are the same in every part; byte 12 is '0' only in
            // the last part, which ends the loop.
            assertArrayEquals(new byte[] {8, 0, 1, 1, 0, '2', 2, 1, 0}, Arrays.copyOfRange(packet, 3, 12));
            last = packet[12] == '0';
            // From byte 13 the body holds field chunks as id, little-endian size and data; merge
            // joins the chunks of one id in packet order, rebuilding fields split across parts.
            for (int pos = 13; pos < length + 3; ) {
                int size = (packet[pos + 1] & 0xFF) | (packet[pos + 2] & 0xFF) << 8;
                byte[] part = Arrays.copyOfRange(packet, pos + 3, pos + 3 + size);
                fields.merge(packet[pos] & 0xFF, part, (a, b) -> {
                    byte[] joined = Arrays.copyOf(a, a.length + b.length);
                    System.arraycopy(b, 0, joined, a.length, b.length);
                    return joined;
                });
                pos += 3 + size;
            }
            packets.add(packet);
            // sendSA sends the next part only after this ACK, so skipping it would stall the
            // sender.
            out.write(SADecoder.ACK);
        }
        assertEquals(DecodeStates.OK, sent.get());
        // About 280 KB of data at most 65535 bytes per part needs more than three parts.
        assertTrue(packets.size() > 3);
        for (ID id : new ID[] {ID.SAF_OPER_ID, ID.SAF_STAN, ID.SAF_FORCED_REQUEST, ID.SAF_FORCED_RESPONSE}) {
            // getValue is the field id byte used as the map key above.
            assertArrayEquals(id.name(), big.getBytes(id), fields.get(id.getValue()));
        }

        // the decoder's own receive side takes the same packets, acknowledging all but the last
        SAParam received = new SAParam();
        Future<DecodeStates> read = executor.submit(() -> decoder.receiveSA(received));
        for (int i = 0; i < packets.size(); i++) {
            out.write(packets.get(i));
            if (i < packets.size() - 1) {
                assertEquals(SADecoder.ACK, in.read());
            }
        }
        assertEquals(DecodeStates.OK, read.get());
        assertArrayEquals(big.getBytes(ID.SAF_FORCED_REQUEST), received.getBytes(ID.SAF_FORCED_REQUEST));
    }

    static byte[] filled(int size, char c) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) c);
        return bytes;
    }

    static long threads(String prefix) {
        // Counts every thread in the JVM whose name starts with prefix, so leftover threads from
        // other tests change the result.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(prefix)).count();
    }

    @Test
    public void resubscribedWatchersRunOnce() throws Exception {
        // The decoder is reopened while its first notification watcher is still in its check;
        // after 2.5 s exactly one watcher thread must remain.
        decoder.close();
        decoder.init();
        decoder.open(); // while the first watcher still waits inside its check
        Thread.sleep(2500);
        assertEquals(1, threads("notification-"));

        // the same for the serial port watcher, on a socat pseudo-terminal
        Process pty = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB88", "pty,raw,echo=0").start();
        try {
            for (int i = 0; i < 50 && !new java.io.File("/dev/ttyUSB88").exists(); i++) {
                Thread.sleep(100);
            }
            SADecoder com = new SADecoder(new Serial(),
                    parameters(Map.of("CONNECTION_TYPE", "COM", "CONNECTION_COM_PORT", "/dev/ttyUSB88")), "com");
            assertTrue(SerialNotification.subscribe(com));
            SerialNotification.unsubscribe();
            // Subscribing again after unsubscribe must still succeed and leave exactly one
            // com_notification thread, with the decoder not cancelled while the port exists.
            assertTrue(SerialNotification.subscribe(com));
            Thread.sleep(2500);
            assertEquals(1, threads("com_notification-"));
            assertFalse(com.isCancelled());
            SerialNotification.unsubscribe();
        } finally {
            pty.destroy();
        }
    }

    @Test
    public void channelsThatCannotBeMade() throws Exception {
        // no Bluetooth on a PC: no channel at all
        assertNull(FactoryCommunication.getInstance().getCommunication(parameters(Map.of("CONNECTION_TYPE", "BT"))));

        // a serial port that is gone is reported to the decoder
        SADecoder com = new SADecoder(new Serial(),
                parameters(Map.of("CONNECTION_TYPE", "COM", "CONNECTION_COM_PORT", "/dev/ttyUSB89")), "com");
        assertTrue(SerialNotification.subscribe(com));
        // Polls up to 30 × 100 ms = 3 s for the watcher to notice that the port is absent and
        // cancel the decoder.
        for (int i = 0; i < 30 && !com.isCancelled(); i++) {
            Thread.sleep(100);
        }
        SerialNotification.unsubscribe();
        assertTrue(com.isCancelled());
    }
}
