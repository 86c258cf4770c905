/*
 * Drives one COM port through the jssc library behind the IDevice contract. init() finds the
 * configured port in the system's port list and builds a SerialPort, and open() opens it at 115200
 * baud 8N1 and drains stale input. read() and write() move bytes, and close() waits for output to
 * drain, then resets both flags so init() must run again. The I/O methods record their outcome in
 * the error field, with detail in addErrDescription that getErrorDescription() hands out once.
 * Static helpers find a device's port on Linux through sysfs USB entries and on Windows through a
 * WMIC query, storing it in ServiceParameters.
 */
package ru.galtatra.communication.pc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Class implementing the operation with a COM port.
 */
public class Serial implements IDevice {
    /**
     * Upper bound on bytes requested in one read(), whatever the caller's buffer length.
     */
    public static final int MAX_INPUT_BUFFER_SIZE = 2 * 1024;
    private static final Log logger = Log.getInstance();

    /**
     * Vendor IDs compared with the sysfs idVendor value after it is parsed as hexadecimal.
     */
    private static int verifoneVID = 4554;
    private static int paxVID = 4660;

    private Pattern pattern;
    /**
     * Starts as NO_INIT and is overwritten by init, open, read, write and close; callers read it
     * through getError() after a call fails.
     */
    private ErrorNetwork error = ErrorNetwork.NO_INIT;
    private boolean isInit = false;
    /**
     * isInit and isOpen are this object's own view of the port; open() rechecks isOpen against
     * serial.isOpened(), and close() clears both.
     */
    private boolean isOpen = false;
    private SerialPort serial = null;
    private String name = null;
    private String addErrDescription;

    @Override
    public boolean init(IParameters parameters) {
        // Only the first call looks the port up; later calls just drain the input buffer and
        // return the cached true.
        if (!isInit) {
            if (parameters instanceof DeviceParameters) {
                String comPort = ((DeviceParameters) parameters).getComPort();
                pattern = Pattern.compile(Utils.createRegexByPortName(comPort));

                String[] portNames = SerialPortList.getPortNames(pattern);

                // The port counts as present only when the first name matching the pattern equals
                // the configured one; a missing port leaves isInit false with ERR_INIT_PARAMS and
                // a description naming the pattern.
                if (portNames.length > 0 && portNames[0].equals(comPort)) {
                    name = comPort;
                    serial = new SerialPort(name);
                    isInit = true;
                    error = ErrorNetwork.OK;

                    pattern = Pattern.compile(Utils.createRegexByPortName(name));
                } else {
                    isInit = false;
                    error = ErrorNetwork.ERR_INIT_PARAMS;
                    addErrDescription = Serial.class.getSimpleName() + " port " + pattern + " not found";
                }
            } else {
                // Parameters of another type also fail, but no description is set.
                error = ErrorNetwork.ERR_INIT_PARAMS;
            }
        } else {
            //вычитываем накопившиеся во входном буфере данные
            if (!Thread.currentThread().getName().startsWith("local"))
                try {
                    // A read error here sets ERR_OPEN while isInit stays true.
                    byte[] bytes = serial.readBytes();
                    if (bytes != null) logger.d("!!!! open read " + new String(bytes));
                } catch (SerialPortException e) {
                    error = ErrorNetwork.ERR_OPEN;
                    addErrDescription = e.getMessage();
                }
        }

        return isInit;
    }

    @Override
    public boolean open() {
        // Three cases: not initialised, already marked open, or first opening.
        if (!isInit) {
            error = ErrorNetwork.NO_INIT;
        } else if (isOpen) {
            // The flag is trusted only if jssc still reports the port open; otherwise it is
            // cleared so the next open() reopens the port.
            if (serial.isOpened()) {
                error = ErrorNetwork.OK;
            } else {
                isOpen = false;
                error = ErrorNetwork.NO_OPEN;
            }
        } else {
            try {
                // If jssc already reports the port open while isOpen is false, nothing changes and
                // open() returns false with the previous error.
                if (!serial.isOpened()) {
                    isOpen = serial.openPort();

                    if (isOpen) {
                        logger.d(getClass().getSimpleName() + " method: open");

                        // Fixed line settings: 115200 baud, 8 data bits, 1 stop bit, no parity.
                        serial.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                        error = ErrorNetwork.OK;

                        //вычитываем накопившиеся во входном буфере данные
                        byte[] bytes = serial.readBytes();
                        if (bytes != null) logger.d("!!!! open read " + new String(bytes));
                    } else {
                        error = ErrorNetwork.ERR_OPEN;
                    }
                }
            } catch (SerialPortException e) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = e.getMessage();
                // A port opened but not set up is closed again, so the failure is not reported as open.
                if (isOpen) {
                    isOpen = false;
                    try {
                        serial.closePort();
                    } catch (SerialPortException ignore) {
                    }
                }
            }
        }

        return isOpen;
    }

    @Override
    public int read(byte[] buff) {
        // Returns -1 on any failure; the error field tells which.
        int bytes = -1;

        if (buff != null && buff.length > 0) {
            byte[] recv = null;

            if (isOpen()) {
                // Preset so that any path that neither succeeds nor throws leaves ERR_READ.
                error = ErrorNetwork.ERR_READ;

                try {
                    int inputBufferSize = serial.getInputBufferBytesCount();
                    // Requests what is already buffered, limited by the caller's array and
                    // MAX_INPUT_BUFFER_SIZE: with buff.length 4096 and 10 bytes waiting, 10 is
                    // requested; with nothing waiting, 4096 is capped to 2048.
                    int minSize = Math.min(buff.length, inputBufferSize > 0 ? inputBufferSize : buff.length);
                    int maxSize = minSize > MAX_INPUT_BUFFER_SIZE ? MAX_INPUT_BUFFER_SIZE : minSize;

                    // jssc waits up to DEFAULT_RECV_TIMEOUT for exactly maxSize bytes and throws
                    // the timeout exception if they don't all arrive, giving TIMEOUT and -1.
                    recv = serial.readBytes(maxSize, DEFAULT_RECV_TIMEOUT);

                    error = (recv != null && recv.length > 0) ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
                    if (error == ErrorNetwork.OK) {
                        // Fills buff from index 0; bytes after recv.length are left as they were.
                        System.arraycopy(recv, 0, buff, 0, recv.length);
                        bytes = recv.length;
                    }
                } catch (SerialPortTimeoutException te) {
                    error = ErrorNetwork.TIMEOUT;
                } catch (Exception e) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = e.getMessage();
                }
            } else {
                error = ErrorNetwork.NO_OPEN;
            }

            if (error == ErrorNetwork.OK && recv != null)
                logger.d(name + " : read", recv);
        } else
            error = ErrorNetwork.ERR_READ;

        return bytes;
    }

    @Override
    public int write(byte[] buff) {
        // A null buffer or closed port returns -1 with ERR_WRITE or NO_OPEN.
        int sended = -1;

        if (buff != null && isOpen()) {
            try {
                // A false result from jssc is reported as ERR_WRITE without a description.
                if (serial.writeBytes(buff)) {
                    error = ErrorNetwork.OK;
                    sended = buff.length;

                    logger.d(name + " : written", buff);
                } else {
                    error = ErrorNetwork.ERR_WRITE;
                }
            } catch (Exception e) {
                error = ErrorNetwork.ERR_WRITE;
                addErrDescription = e.getMessage();
            }
        } else {
            error = buff == null ? ErrorNetwork.ERR_WRITE : ErrorNetwork.NO_OPEN;
        }
        return sended;
    }

    @Override
    public boolean close() {
        if (serial != null) {
            try {
                if (serial.isOpened()) {
                    // Pending output is drained in 100 ms steps before closing, so queued bytes
                    // are not cut off.
                    while (serial.getOutputBufferBytesCount() > 0)
                        Thread.sleep(100);

                    serial.closePort();
                }
            } catch (Exception e) {
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = e.getMessage();
                // A wait cut short still closes the port, so its handle is not lost.
                try {
                    serial.closePort();
                } catch (SerialPortException ignore) {
                }
                // The interrupt status is restored for the caller after the port is closed.
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
            } finally {
                // Both flags reset even on failure, so the next use needs init() and then open(),
                // and init() builds a new SerialPort.
                isOpen = false;
                isInit = false;
            }
        }

        return !isOpen;
    }

    @Override
    public ErrorNetwork getError() {
        return error;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getErrorDescription() {
        StringBuilder sb = new StringBuilder();

        // Hands the detail out once: "Port busy" becomes ". Port busy", and a second call returns
        // "".
        if (addErrDescription != null) {
            sb.append(". ").append(addErrDescription);
            addErrDescription = null;
        }

        return sb.toString();
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public boolean isInit() {
        return isInit;
    }

    @Override
    public boolean checkDevice() {
        try {
            // The one-second pause paces callers that loop on this method, such as the device
            // monitoring thread.
            Thread.sleep(1000);
            if (serial.isOpened()) {
                // Windows confirms the port by name in the system list, as init() does.
                if (Utils.getOSType() == Utils.OSType.WINDOWS) {
                    String[] portNames = SerialPortList.getPortNames(pattern);
                    if (portNames.length > 0 && portNames[0].equals(name)) {
                        return true;
                    }
                } else {
                    // Elsewhere the port counts as present if both buffer counts can be read; a
                    // negative count or a SerialPortException gives false.
                    if (serial.getOutputBufferBytesCount() >= 0 && serial.getInputBufferBytesCount() >= 0) {
                        return true;
                    }
                }
            }
        } catch (SerialPortException e) {
            logger.e("Error checkDevice", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached for a closed or missing port, and also after an interrupt during the pause (the
        // interrupt is kept for the caller).
        logger.e("checkDevice");
        return false;
    }

    /**
     * Поиск port на Verifone под linux
     *
     * @param serviceParameters param
     */
    public static void searchCOMPortLinux(ServiceParameters serviceParameters) {
        // Known port names are collected once and matched against each USB device's folders below.
        String[] portNames = SerialPortList.getPortNames();
        List<String> portList = new ArrayList<>(portNames.length);
        Collections.addAll(portList, portNames);

        File[] usbDevices = new File("/sys/bus/usb/devices").listFiles();
        if (usbDevices == null) {
            return; // no USB bus: nothing to search
        }
        for (File realFile : usbDevices) {//all usb devices /sys/bus/usb/devices
            // An entry lacking either value (null) is skipped.
            String vendorID = Utils.readOneLine(new File(realFile, "idVendor"));
            String productID = Utils.readOneLine(new File(realFile, "idProduct"));
            Utils.readOneLine(new File(realFile, "product"));
            if (vendorID != null && productID != null) {
                int vendorIdInt, productIdInt = 0;
                try {
                    // Both IDs are hexadecimal text, e.g. "01ff" parses to 511.
                    vendorIdInt = Integer.parseInt(vendorID, 16);
                    productIdInt = Integer.parseInt(productID, 16);
                } catch (NumberFormatException e) {
                    // A parse failure zeroes the vendor ID, so the device cannot match.
                    vendorIdInt = 0;
                }

                // Either vendor matches with a product ID from either list.
                if ((verifoneVID == vendorIdInt || paxVID == vendorIdInt) && (VerifonePID.contains(productIdInt) || PaxPID.contains(productIdInt))) {//if it is ours
                    String usbIdentifier = realFile.getName();
                    final File[] files1 = realFile.listFiles();
                    for (File file1 : files1) {//all sub files
                        // Only subfolders whose name contains the device folder's name are
                        // searched, e.g. "1-2:1.0" under "1-2".
                        if (file1.isDirectory() && file1.getName().contains(usbIdentifier)) {//if folder and has name like parent
                            for (String comPortName : portList) {
                                String fileName = new File(comPortName).getName();
                                File checkFolder = new File(file1, "tty");
                                // A port matches when its file name, e.g. "ttyACM0" from
                                // "/dev/ttyACM0", appears in the interface folder or its tty
                                // subfolder; the first match is stored and the search ends.
                                if (new File(file1, fileName).exists() || new File(checkFolder, fileName).exists()) {//if contains its own com port
                                    serviceParameters.setComPort(comPortName);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Чтение com port под windows. Использует разбирание по wmic path win32_pnpentity.
     *
     * @param serviceParameters param
     */
    private static void searchCOMPortWindows(ServiceParameters serviceParameters) {
        // Only COM connections are searched; a null argument is ignored.
        if (serviceParameters == null || serviceParameters.getConnection() != DeviceParameters.Connection.COM) return;

        //wmic path Win32_PnPEntity where "Caption like '%(COM%' AND (Manufacturer like '%veri%' OR Manufacturer like '%pax%')" get Name
        List<String> command = new ArrayList<>();
        command.add(0, "WMIC");
        command.add("Path");
        command.add("Win32_PnPEntity");
        command.add("where");
        // Filters Plug and Play entities whose caption contains "(COM" by manufacturer name,
        // returning only their Name column.
        command.add("Caption like '%(COM%' AND (Manufacturer like '%veri%' OR Manufacturer like '%pax%')");
        command.add("get");
        command.add("Name");
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        try {
            Process process = processBuilder.start();
            try (BufferedInputStream inputStream = new BufferedInputStream(process.getInputStream());
                 BufferedInputStream errorStream = new BufferedInputStream(process.getErrorStream());) {
                // The process must exit before its output is read.
                process.waitFor();
                // The result is used only when the error stream is empty.
                if (errorStream.read() == -1) {
                    // Reads whatever output is buffered, in a single call.
                    byte[] byS = new byte[inputStream.available()];
                    if (inputStream.read(byS) > 0) {
                        String answer = new String(byS, StandardCharsets.UTF_8);
                        // Takes the digits after the first "(COM": "Device (COM7)" gives 7, and
                        // "(COM12)" gives 12.
                        int begin = answer.indexOf("(COM") + "(COM".length();
                        int end = begin;
                        while (end < answer.length() && Character.isDigit(answer.charAt(end))) end++;

                        // No digits after the marker leaves the port number unchanged.
                        if (end > begin)
                            serviceParameters.setComPortNumber(Integer.parseInt(answer.substring(begin, end)));
                    }
                }
            }
        } catch (IOException | NullPointerException | IndexOutOfBoundsException | SecurityException | InterruptedException e) {
            // Any listed failure is printed and leaves the parameters unchanged.
            System.out.println(e.getMessage());
        }
    }

    /***
     * Разбираемся с поиском коммутируемого порта под разные OS.
     *
     * @param serviceParameters в которых нужно переопределить com_port
     * @throws FileNotFoundException не обнаружена COM_PORT.
     */
    public static void searchCOMPort(ServiceParameters serviceParameters) throws FileNotFoundException {
        Utils.OSType osType = Utils.getOSType();

        // Android needs no search, and any other OS throws.
        switch (osType) {
            case WINDOWS:
                searchCOMPortWindows(serviceParameters);
                break;
            case LINUX:
                searchCOMPortLinux(serviceParameters);
                break;
            case ANDROID:
                break;
            default:
                throw new FileNotFoundException("No extended serial on " + osType.name());
        }
    }

    /**
     * Проверка наличия порта в /dev для linux.
     *
     * @return да/нет
     */
    private static boolean checkPort(Serial serial, String portName) {
        String portFile;
        File devFolder = new File("/dev/");

        if (!devFolder.exists()) {
            return false;
        }
        if (!devFolder.isDirectory()) return false;


        final File[] files = devFolder.listFiles();
        if (files.length > 0)
            for (File file : files) {
                portFile = file.getName();
                //only file (no folder) and only matching the port pattern
                if (!file.isDirectory() && !file.isFile() && serial.pattern != null && serial.pattern.matcher(portFile).find())
                    return true;
            }

        return false;
    }

    @Override
    public boolean isClosed() {
        // Reflects only the local flag and does not query the port.
        return !isOpen;
    }

    /**
     * Known product IDs for the first vendor; contains() scans them linearly.
     */
    private enum VerifonePID {
        VxUART_680(535),
        VxUART_520(536),
        VxUART_820(537),
        VxUART_805(544),
        VxUART_825(545),
        VxUART_52G(546),
        VxUART_68C(547),
        VxUART_68B(549),
        VxUART_68W(550),
        VxUART_52S(551),
        VxUART_820D(552),
        VxUART_805D(553),
        VxUART_675(554),
        VxUART_68G(555),
        VxUART_67G(556),
        VxUART_6903G(557),
        VxUART_685(558),
        VxUART_V200t_Composite(0xAAAA),
        VxUART_V200t_Serial(0x0300);

        private final int value;

        VerifonePID(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int pid) {
            VerifonePID[] pids = values();
            for (VerifonePID p : pids) {
                if (p.getValue() == pid) return true;
            }
            return false;
        }
    }

    /**
     * Single product ID for the second vendor, checked by the same kind of scan.
     */
    private enum PaxPID {
        ALL_PAX(0x0101);

        private final int value;

        PaxPID(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int pid) {
            PaxPID[] pids = values();
            for (PaxPID p : pids) {
                if (p.getValue() == pid) return true;
            }
            return false;
        }
    }
}
