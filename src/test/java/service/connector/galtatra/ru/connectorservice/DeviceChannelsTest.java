/*
 * Drives payments through the app's BackgroundService end to end, with shadows for the USB
 * connection, the Bluetooth socket and the USB manager. The first two forward bytes to a Terminal
 * on a loopback port. Each test writes connector.xml, starts the service on PORT, posts XML over
 * HTTP, and checks what Terminal received and what the service answered. ShadowCable has a plain
 * mode, where bulk transfers are raw socket writes and reads, and a pax mode that plays the device
 * side of a framed command protocol. Static state (terminal, pax, asked, answer) is shared by
 * shadows and tests, so setUp and tearDown reset it.
 */
package service.connector.galtatra.ru.connectorservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.usbhost.UsbHost;
import com.pax.usbhost.exception.UsbHostException;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.android.TcpClient;
import ru.galtatra.communication.android.USBPax;
import ru.galtatra.communication.android.usbDriverPax;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import standin.Terminal;

/**
 * Job 21 with job 5: a payment request to the app's running service reaches the terminal over USB
 * (Verifone CDC, PAX) and Bluetooth. The shadows below are the cable and the radio link: they carry
 * the bytes to the terminal stand-in on a loopback port, so the terminal speaks the SA framing itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceChannelsTest.ShadowCable.class, DeviceChannelsTest.ShadowRadio.class,
        DeviceChannelsTest.ShadowUser.class})
public class DeviceChannelsTest {
    static {
        // Set in a static block so the property holds before any test or app class reads it; the
        // value is the one an Android runtime reports.
        System.setProperty("java.specification.vendor", "The Android Project");
    }

    // HTTP port of the service under test; Terminal listens on PORT + 1.
    static final int PORT = 19800;
    static final String PAYMENT = "<request><field id=\"0\">1</field><field id=\"1\">100</field></request>";
    // Static because Robolectric creates the shadows itself, so this is how they reach the
    // Terminal; each setUp replaces it.
    static Terminal terminal;

    /** USB cable to the terminal: bulk OUT goes to the stand-in, bulk IN comes from it (or from a PAX reply). */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCable extends ShadowUsbDeviceConnection {
        /** The terminal speaks the PAX USB protocol (as UsbHost's POSVCOM side expects). */
        static boolean pax;
        /**
         * One loopback connection per shadowed UsbDeviceConnection, opened on its first bulk
         * transfer.
         */
        private Socket socket;
        /**
         * In pax mode, these hold the reply frame waiting for bulk IN transfers and how much of it
         * has already been handed out.
         */
        private byte[] reply = new byte[0];
        private int replied;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                // Connects lazily, so a device that is attached but never used opens no
                // connection.
                if (socket == null) {
                    socket = new Socket(InetAddress.getLoopbackAddress(), terminal.getPort());
                }
                if (pax) {
                    return pax(endpoint.getDirection() == UsbConstants.USB_DIR_OUT, buffer, offset, length);
                }
                // Plain mode: OUT bytes go straight to the Terminal and are all reported as sent.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    socket.getOutputStream().write(buffer, offset, length);
                    return length;
                }
                // A zero timeout would make setSoTimeout wait forever, so at least 1 ms is used.
                socket.setSoTimeout(Math.max(timeout, 1));
                return socket.getInputStream().read(buffer, offset, length);
            } catch (SocketTimeoutException e) {
                // No data within the timeout is reported as a zero-length transfer, not as an
                // error.
                return 0;
            } catch (IOException e) {
                // Any other socket failure gives -1, the failure value of bulkTransfer.
                return -1;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset delegates with offset 0, so both paths share one
            // socket.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }

        /** PAX device side: each command frame (0 data, 1 read, 2 status) gets its reply frame. */
        private int pax(boolean out, byte[] buffer, int offset, int length) throws IOException {
            // IN transfer: hands out the next part of the current reply. For example, a 20-byte
            // reply read with length 16 gives 16 bytes, then 4, then 0 until a new command
            // arrives.
            if (!out) {
                int n = Math.min(length, reply.length - replied);
                System.arraycopy(reply, replied, buffer, offset, n);
                replied += n;
                return n;
            }
            // Command header: sequence and id sit in the low nibbles of bytes 0 and 1; the
            // checksum nibbles are not checked.
            int seq = buffer[offset] & 0x0F;
            int id = buffer[offset + 1] & 0x0F;
            InputStream in = socket.getInputStream();
            // Bytes the Terminal has already sent, which can be read without blocking.
            int queued = in.available();
            // A read command with data waiting gets a data frame of at most the requested count,
            // read little-endian from bytes 4 and 5. For example, wanted 512 with 30 queued
            // returns 30.
            if (id == 1 && queued > 0) {
                int wanted = (buffer[offset + 4] & 0xFF) | (buffer[offset + 5] & 0xFF) << 8;
                reply = paxFrame(seq, 1, in.readNBytes(Math.min(wanted, queued)));
            } else {
                // A data command forwards the payload after the 4-byte header; its length is
                // little-endian in bytes 2 and 3. Any other command, and a read with nothing
                // queued, gets a 16-byte status frame.
                if (id == 0) {
                    socket.getOutputStream().write(buffer, offset + 4,
                            (buffer[offset + 2] & 0xFF) | (buffer[offset + 3] & 0xFF) << 8);
                }
                byte[] status = new byte[16];
                status[8] = (byte) queued; // bytes the terminal holds for the host
                status[9] = (byte) (queued >> 8);
                status[13] = 0x10; // room for 4096 bytes from the host
                reply = paxFrame(seq, 2, status);
            }
            // Each new command starts its reply from the beginning, and any unread rest of the old
            // reply is dropped.
            replied = 0;
            // OUT always reports the whole command as accepted.
            return length;
        }

        /** Sequence and id in the low nibbles of bytes 0 and 1, the XOR checksum in their high nibbles. */
        static byte[] paxFrame(int seq, int id, byte[] payload) {
            // For example, paxFrame(1, 2, empty) starts as 01 02 00 00 with checksum 1 ^ 2 = 3.
            // The high nibble 0 leaves byte 0 at 0x01, and the low nibble 3 moves up into byte 1,
            // giving 0x32.
            byte[] frame = new byte[payload.length + 4];
            frame[0] = (byte) seq;
            frame[1] = (byte) id;
            frame[2] = (byte) payload.length;
            frame[3] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, frame, 4, payload.length);
            // The checksum covers seq, id, both length bytes and the payload. Its high nibble goes
            // into byte 0, its low nibble into the high half of byte 1.
            int checksum = seq ^ id;
            for (int i = 2; i < frame.length; i++) {
                checksum ^= frame[i];
            }
            frame[0] |= checksum & 0xF0;
            frame[1] |= (checksum << 4) & 0xF0;
            return frame;
        }
    }

    /** Bluetooth link to the terminal: the socket's streams are a loopback connection to the stand-in. */
    @Implements(BluetoothSocket.class)
    public static class ShadowRadio extends ShadowBluetoothSocket {
        private Socket socket;

        @Implementation
        protected void connect() throws IOException {
            // Each connect opens a new loopback connection to the current Terminal; the streams
            // below belong to it.
            socket = new Socket(InetAddress.getLoopbackAddress(), terminal.getPort());
        }

        @Implementation
        protected InputStream getInputStream() {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                // Rethrown unchecked because this method declares no checked exception.
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected OutputStream getOutputStream() {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The user's side of USB permission requests: notes each device asked for, and the answer's intent. */
    @Implements(UsbManager.class)
    public static class ShadowUser extends ShadowUsbManager {
        /**
         * Synchronized and volatile because permission requests can come from a connecting thread
         * while the test thread reads them. The list outlives each test until setUp clears it.
         */
        static final List<UsbDevice> asked = Collections.synchronizedList(new ArrayList<>());
        static volatile PendingIntent answer;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // The intent is stored before the device is listed, so a test that sees the device in
            // asked then finds answer set.
            answer = intent;
            asked.add(device);
        }
    }

    ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception {
        // A fresh Terminal for each test, on PORT + 1.
        terminal = new Terminal(PORT + 1).start();
        ShadowUser.asked.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        // Resets the static mode so the next test starts with plain USB.
        ShadowCable.pax = false;
        terminal.close();
    }

    /** A USB device with one interface of the given class holding a bulk OUT and a bulk IN endpoint. */
    static UsbDevice attach(int vendor, int product, int interfaceClass, boolean permitted) {
        // By the direction bit of USB endpoint addresses, 0x01 is OUT and 0x81 is IN; both are
        // bulk with 512-byte packets.
        UsbInterface data = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {data});
        // The device name ends in the product's low byte, so products that differ there get
        // distinct names: 0x0217 gives /dev/bus/usb/001/23.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (product & 0xFF), vendor, product, 0, 0, 0,
                "m", "p", "1", new UsbConfiguration[] {configuration}, "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // permitted decides whether the app already holds permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    static void writeConfig(String settings) throws IOException {
        // settings go inside ROOT after SERVERPORT, and the file is overwritten on each call.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "connector.xml");
        Files.write(file.toPath(), ("<ROOT><SERVERPORT>" + PORT + "</SERVERPORT>" + settings + "</ROOT>")
                .getBytes(StandardCharsets.UTF_8));
    }

    void startService(String settings) throws IOException {
        writeConfig(settings);
        // No intent: create and onStartCommand run on the test thread, after which the service is
        // expected to listen on PORT.
        service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
    }

    static String post(String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Accept", "text/xml");
        c.setRequestProperty("Content-Type", "text/xml");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws for an error status, so only a successful HTTP answer returns;
        // device errors come back inside its body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The payment reaches the terminal, its answer comes back, and the exchange is ended with ACK and EOT. */
    static void assertPaymentRuns() throws Exception {
        String answer = post(PAYMENT);
        // Fields 0 and 1 come back together with field 3 = 0, the id under which Response writes
        // SAF_RESULT.
        assertTrue(answer, answer.contains("<field id=\"0\">1</field><field id=\"1\">100</field><field id=\"3\">0</field>"));
        // next returns what the Terminal received, in order and within a bounded wait: the decoded
        // request, then control bytes by name, or null if nothing came.
        SAParam request = (SAParam) terminal.next(5);
        assertEquals("1", request.getString(SAParam.ID.SAF_OPER_ID));
        assertEquals("100", request.getString(SAParam.ID.SAF_TRX_ADD_AMOUNT));
        assertEquals("ACK", terminal.next(5));
        assertEquals("EOT", terminal.next(5));
    }

    @Test
    public void paymentOverUsbVerifoneCdc() throws Exception {
        // A CDC data interface with permission already granted; COM makes the service use USB.
        attach(0x11CA, 0x0217, UsbConstants.USB_CLASS_CDC_DATA, true);
        startService("<CONNECTION_TYPE>COM</CONNECTION_TYPE>");
        assertPaymentRuns();
    }

    @Test
    public void paymentOverUsbPax() throws Exception {
        // Set before the service opens the device, so every transfer goes through the pax device
        // side.
        ShadowCable.pax = true;
        attach(0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        startService("<CONNECTION_TYPE>COM</CONNECTION_TYPE>");
        assertPaymentRuns();
    }

    @Test
    public void paymentOverBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two bonded devices in an unordered set, so the service must pick by BLUETOOTH_NAME
        // rather than take whichever comes first.
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(other).setName("Headset");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(device).setName("Terminal");
        for (BluetoothDevice bonded : Arrays.asList(other, device)) {
            shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        }
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(other, device)));
        startService("<CONNECTION_TYPE>BT</CONNECTION_TYPE><BLUETOOTH_NAME>Terminal</BLUETOOTH_NAME>");
        assertPaymentRuns();
    }

    @Test
    public void bluetoothOffMissingDeviceAndNoPermissionGiveDeviceError() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startService("<CONNECTION_TYPE>BT</CONNECTION_TYPE><BLUETOOTH_NAME>Terminal</BLUETOOTH_NAME>");
        // The same error code is expected for each of the three failures below.
        String deviceError = "<errorcode>13</errorcode>";
        String answer = post(PAYMENT);
        assertTrue(answer, answer.contains(deviceError));
        // <ncom> turns the request to COM: USB, with no device attached
        String overUsb = "<request><field id=\"0\">1</field><ncom>usb</ncom></request>";
        answer = post(overUsb);
        assertTrue(answer, answer.contains(deviceError));
        // Attached without permission: the request still fails, but the app must ask the user for
        // permission.
        UsbDevice device = attach(0x11CA, 0x0217, UsbConstants.USB_CLASS_CDC_DATA, false);
        answer = post(overUsb);
        assertTrue(answer, answer.contains(deviceError));
        assertTrue(ShadowUser.asked.contains(device));
        // None of the three attempts reached the terminal.
        assertEquals(null, terminal.next(1));
    }

    /** The system answers a permission request by adding the device and the grant to the app's intent. */
    @Test
    public void paxUsbHostConnectsWhenTheUserGrantsPermission() throws Exception {
        UsbDevice device = attach(0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC, false);
        UsbHost host = new UsbHost(RuntimeEnvironment.getApplication());
        host.setUsbDevTobeConnected(device, null, 0);
        // connect blocks while it waits for the user's answer, so it runs on its own thread.
        Thread connecting = new Thread(() -> {
            try {
                host.connect();
            } catch (UsbHostException e) {
                // isConnected stays false
            }
        });
        connecting.start();
        // Waits until the request is recorded and connect sits in a timed wait, and also stops if
        // the thread has already ended.
        while (connecting.isAlive()
                && !(ShadowUser.asked.contains(device) && connecting.getState() == Thread.State.TIMED_WAITING)) {
            Thread.sleep(10); // until connect waits for the user's answer
        }
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Grants permission in the manager first, so checks made after the answer succeed.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        ShadowUser.answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The answer arrives as a broadcast posted to the main looper; idling delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        // Bounded, so a connect that never finishes fails the assertion instead of hanging the
        // test.
        connecting.join(5000);
        assertTrue(host.isConnected());
        host.disconnect();
    }

    /** A closed PAX channel answers reads and writes with an error; the PAX driver keeps bytes it has read. */
    @Test
    public void paxChannelsAfterCloseAndOnShortReads() throws Exception {
        ShadowCable.pax = true;
        UsbDevice device = attach(0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        USBPax channel = new USBPax(RuntimeEnvironment.getApplication(), device);
        // Closed before any transfer, so reads and writes must return -1 and set the matching
        // error.
        channel.close();
        assertEquals(-1, channel.write(new byte[] {SADecoder.EOT}));
        assertEquals(IDevice.ErrorNetwork.ERR_WRITE, channel.getError());
        assertEquals(-1, channel.read(new byte[1]));
        assertEquals(IDevice.ErrorNetwork.ERR_READ, channel.getError());

        usbDriverPax driver = new usbDriverPax(
                (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        // connect returns 0 when it succeeds.
        assertEquals(0, driver.connect(device));
        SAParam request = new SAParam();
        request.putString(SAParam.ID.SAF_OPER_ID, "1");
        // The SA framing that Terminal decodes.
        byte[] frame = Terminal.frame(request);
        assertEquals(frame.length, driver.write(frame, frame.length));
        Thread.sleep(500); // the terminal's ACK and answer arrive; the read asks for more than that
        byte[] in = new byte[1000];
        // Fewer bytes than requested are available; the read still returns what it got, starting
        // with the terminal's ACK.
        assertTrue(driver.read(in, in.length) > 0);
        assertEquals(SADecoder.ACK, in[0]);
        driver.disconnect();
    }

    /** Each failed open closes its socket channel, here when the terminal's host name does not resolve. */
    @Test
    public void tcpChannelClosesSocketsOfFailedOpens() throws Exception {
        // Names under .invalid never resolve, so every open fails before any connection is made.
        TcpClient channel = new TcpClient("terminal.invalid", PORT + 1);
        channel.init(null);
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The baseline is taken after init, so only the failing opens are counted; 20 leaked
        // sockets would add 20 descriptors.
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertFalse(channel.open());
        }
        // not one descriptor per failed open; other threads may open or close a few meanwhile
        assertTrue(os.getOpenFileDescriptorCount() < before + 10);
    }

    @Test
    public void asksUsbPermissionAtStartWhenCom() throws Exception {
        // One device with permission and one without.
        attach(0x11CA, 0x0217, UsbConstants.USB_CLASS_CDC_DATA, true);
        UsbDevice denied = attach(0x11CA, 0x0218, UsbConstants.USB_CLASS_CDC_DATA, false);
        writeConfig("<CONNECTION_TYPE>BT</CONNECTION_TYPE>");
        // setup runs the activity through create, start and resume; with BT, no USB permission is
        // asked for.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Collections.emptyList(), ShadowUser.asked);
        writeConfig("<CONNECTION_TYPE>COM</CONNECTION_TYPE>");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With COM, permission is asked only for the device that lacks it.
        assertEquals(Arrays.asList(denied), ShadowUser.asked);
    }
}
