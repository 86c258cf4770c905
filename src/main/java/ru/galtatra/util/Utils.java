/*
 * Resolves platform-dependent folders (launch, install, config, log, home, temp) and offers byte,
 * hex, checksum, XML-text and host:port helpers. The folder getters share lazily filled static
 * fields and all branch on getOSType, which detects the platform once through SystemUtils and
 * caches it. getLogFolder and getConfigFolder on Windows build on getInstallFolder, which in turn
 * builds on getCurrentFolder, while on Linux getInstallFolder takes getConfigFolder's value.
 * Because static fields initialise in text order, osType must be set before currentFolder calls
 * getCurrentFolder during class loading.
 */
package ru.galtatra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

/*
 * Статические вспомогательные методы
 */
public class Utils {

    public static final String DC_SERVICE_NAME_DIR = "service";
    public static final String DC_SERVICE_LOG_NAME_DIR = "log";
    public static final String DC_SERVICE_CONFIG_NAME_DIR = "config";
    private static final String IPADDRESS_PATTERN =
            "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                    "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * Shared by defaultCharset, which also serves as the default encoding for the HexToBin
     * fallback.
     */
    private static final Charset charset = Charset.forName("windows-1251");
    /**
     * Read once, when the class loads.
     */
    private static final String tempFolder = System.getProperty("java.io.tmpdir");
    public static final String DC_SERVICE_INSTALL_DIR = "CSINSTALL";
    private static String userHomeFolder;
    private static OSType osType = OSType.UNKNOWN;
    /**
     * Runs at class load and relies on osType already holding UNKNOWN, so getOSType can detect the
     * platform here.
     */
    private static String currentFolder = getCurrentFolder();  // Текущий каталог, откуда был запущен объект
    private static String installFolder = null;
    private static String configFolder = null;
    private static String logFolder = null;


    /**
     * UNKNOWN also means not yet detected: getOSType retries detection while the cached value is
     * still UNKNOWN.
     */
    public enum OSType { UNKNOWN, WINDOWS, ANDROID, LINUX, MAC_OS }

    /**
     * @return кодировка windows-1251
     */
    public static Charset defaultCharset() {
        return charset;
    }

    // Каталог, где запускается или установлен сервис
    public static String getInstallFolder() {
        // A resolved value is cached, but a null result is not. That happens on macOS or an
        // unrecognised OS without CSINSTALL, where no case matches, so those platforms repeat the
        // lookup on every call.
        if (installFolder == null) {
            // When the CSINSTALL environment variable is set, it overrides every platform rule
            // below.
            String val = System.getenv(DC_SERVICE_INSTALL_DIR);
            if (val == null) {
                switch (getOSType()) {
                    case WINDOWS:
                        try {
                            Path p = Paths.get(getCurrentFolder());
                            // Если текущий каталог лежит внутри каталога service, установочным считается каталог уровнем выше
                            if (p.getNameCount() >= 4 && DC_SERVICE_NAME_DIR.equalsIgnoreCase(p.getParent().getFileName().toString())) {
                                // For C:\App\Dc\service\bin the path has four names and the parent
                                // is named service, so the install folder becomes C:\App\Dc.
                                val = p.getParent().getParent().toString();
                            } else {
                                val = getCurrentFolder();
                            }
                        } catch (Exception e) {
                            // Any failure while parsing or walking the path falls back to the
                            // launch folder itself.
                            val = getCurrentFolder();
                        }
                        break;
                    case ANDROID:
                        val = getCurrentFolder();
                        break;
                    case LINUX:
                        // On Linux this yields /etc/, and getConfigFolder's Linux branch does not
                        // call back here, so there is no recursion.
                        val = getConfigFolder();
                        break;
                }
            }
            installFolder = val;
        }
        return installFolder;
    }

    // Текущий каталога, откуда был запущен сервис
    public static String getCurrentFolder() {
        if (currentFolder == null) {
            if (getOSType() == OSType.ANDROID) {
                // A registered Android context gives its cache directory; without one, the folder
                // is inferred below.
                if (AndroidContextProvider.getInstance().getContext() != null) {
                    currentFolder = AndroidContextProvider.getInstance().getContext().getCacheDir().getAbsolutePath();
                } else {
                    // Scans a snapshot of all thread stacks for the thread named main and a frame
                    // from MainActivity.java, taking that class's package as the app package.
                    for(Map.Entry<Thread, StackTraceElement []> threadEntry: Thread.getAllStackTraces().entrySet()) {
                        String threadName = threadEntry.getKey().getName();
                        if ("main".equals(threadName)) {
                            for (StackTraceElement stackTraceElement : threadEntry.getValue()) {
                                String fileName = stackTraceElement.getFileName();
                                if ("MainActivity.java".equals(fileName)) {
                                    try {
                                        String className = stackTraceElement.getClassName();
                                        int n = className.indexOf("MainActivity");
                                        if (n > 0) {
                                            // For com.example.MainActivity, n is 12 and
                                            // subSequence(0, 11) drops the dot, giving
                                            // /data/data/com.example/cache.
                                            currentFolder = "/data/data/" + stackTraceElement.getClassName().subSequence(0,n-1) + "/cache";
                                        }
                                    } catch (Exception e) {}
                                }
                            }
                        }
                    }
                    if (currentFolder == null) {
                        // Used only when no matching frame yielded a package.
                        currentFolder = "/data/data/service.connector.galtatra.ru.connectorservice/cache";
                    }
                }
            } else {
                currentFolder = System.getProperty("user.dir");
            }
        }
        return currentFolder;
    }

    public static String getUserHomeFolder() {
        if (userHomeFolder == null) {
            if (getOSType() == OSType.ANDROID) {
                // On Android the home folder is the app's launch folder.
                userHomeFolder = getCurrentFolder();
            } else {
                userHomeFolder = System.getProperty("user.home");
            }
        }
        return userHomeFolder;
    }

    // Каталог для размещения временных файлов
    public static String getTempFolder() {
        return tempFolder;
    }

    // Каталог для размещения журналов.
    public static String getLogFolder() {
        if (logFolder == null) {
            try {
                switch (getOSType()) {
                    case ANDROID:
                        logFolder = getCurrentFolder();
                        break;
                    case LINUX:
                        logFolder = Paths.get("/var/log", "dualconnector").toString();
                        break;
                    // с учетом, что сервис запускается в Windows, общим каталогом является {installDirectory\DC_SERVICE_NAME_DIR\DC_SERVICE_LOG_NAME_DIR}
                    default:
                        // Also covers macOS and unknown systems, for example
                        // C:\App\Dc\service\log. A null install folder makes Paths.get throw,
                        // which the catch below turns into ".".
                        logFolder = Paths.get(getInstallFolder(), DC_SERVICE_NAME_DIR, DC_SERVICE_LOG_NAME_DIR).toString();
                        break;
                }
            } catch (Exception e) {
                // Any failure leaves logs in the working directory.
                logFolder = ".";
            }
        }
        return logFolder;
    }

    // Каталог для размещения файлов конфигурации сервиса
    public static String getConfigFolder() {
        if (configFolder == null) {
            switch (getOSType()) {
                case ANDROID:
                    // Dereferences the Android context directly, so it must already be registered,
                    // unlike getCurrentFolder, which falls back when it is null.
                    configFolder = AndroidContextProvider.getInstance().getContext().getFilesDir().getAbsolutePath();
                    break;
                case LINUX:
                    // Keeps a trailing separator, so callers can append a file name directly.
                    configFolder = "/etc" + File.separator;
                    break;
                default:
                    // Without an install folder (macOS or an unknown OS with no install variable)
                    // it stays null, which callers take as no config folder.
                    if (getInstallFolder() != null)
                        configFolder = Paths.get(getInstallFolder(), DC_SERVICE_NAME_DIR, DC_SERVICE_CONFIG_NAME_DIR).toString();
                    break;
            }
        }
        return configFolder;
    }

    // Проверка корректности текста для XML
    public static boolean checkXMLText(String stringToTest) {
        boolean isNotOK = false;
        char c;
        char[] chars = stringToTest.toCharArray();

        for (int i=0; i<chars.length; i++) {
            c = chars[i];
            // Rejects control characters below 0x20 other than tab, LF and CR, plus the Unicode
            // replacement character. An empty string passes, and null throws on toCharArray.
            if ((c < 0x20 && c != 0x09 && c != 0x0A && c != 0x0D) || c == 0xFFFD) {
                isNotOK = true;
                break;
            }
        }
        return !isNotOK;
    }

    // Из Hex-строки в байты
    public static byte[] HexToBin (final String str) {
        byte [] ret;
        // Whitespace is removed before validation, so "0A ff" becomes "0Aff" and decodes to {0x0A,
        // (byte) 0xFF}.
        String s = str.replaceAll("\\s", "");
        if (s.length() % 2 != 0 || !s.matches("^[0-9A-Fa-f]+$")) {
            // Odd length, non-hex text and empty input (the + needs one character) return the
            // original string, whitespace included, encoded as windows-1251. The result does not
            // show which path ran.
            ret = str.getBytes(defaultCharset());
        } else {
            ret = new byte[s.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return ret;
    }

    public static OSType getOSType() {
        if (osType == OSType.UNKNOWN) {
            if (SystemUtils.IS_OS_LINUX) {
                // SystemUtils reports Android as Linux, so the Java specification vendor property
                // tells the two apart.
                osType = "The Android Project".equals(System.getProperty("java.specification.vendor")) ?
                        OSType.ANDROID : OSType.LINUX;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                osType = OSType.WINDOWS;
            } else if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
                osType = OSType.MAC_OS;
            }
        }
        return osType;

    }

    public static int binToInt(byte[] b, int index, int length) {
        int ret = 0;
        // Bytes are read from the last one back to index, so b[index] ends up least significant.
        // For {0x01, 0x02}, index 0 and length 2, the result is 0x0201 = 513. Lengths above 4
        // shift the earliest-read bytes out.
        int len = index + length - 1;
        while (length > 0) {
            ret = ret << 8;
            // Adds 0x100 to negative bytes to get the unsigned value 0..255 before merging.
            ret |= (b[len] < 0 ? b[len] + 0x100 : b[len]);
            --len;
            --length;
        }
        return ret;
    }

    public static String binToHex(byte[] b, String delimiter, int strLength, String line1Prefix) {
        StringBuilder sb = new StringBuilder();
        if (line1Prefix != null) {
            sb.append(line1Prefix);
        }
        int lineLen = 0;
        for (int i=0; i < b.length; ++i) {
            // A delimiter goes only between bytes on the same line, and its characters count
            // toward the line length.
            if (delimiter != null && lineLen > 0) {
                sb.append(delimiter);
                lineLen += delimiter.length();
            }
            // Converts each nibble by hand to an uppercase digit: values 0-9 map to '0'-'9' (0x30
            // onward) and 10-15 map to 'A'-'F' (0x41 onward).
            int ts = ((b[i] >>> 4) & 0x0F);
            if (ts <= 9) {
                ts += 0x30;
            } else {
                ts -= 10;
                ts += 0x41;
            }
            sb.append((char) ts);

            ts = b[i] & 0x0F;
            if (ts <= 9) {
                ts += 0x30;
            } else {
                ts -= 10;
                ts += 0x41;
            }
            sb.append((char) ts);

            lineLen += 2;
            // For {0x1A, 0x2B, 0x3C} with delimiter " ", strLength 5 and no prefix, lineLen
            // reaches 5 after "1A 2B", so the output is "1A 2B\n3C". No break follows the last
            // byte.
            if (strLength > 0 && lineLen >= strLength && i+1 < b.length) {
                sb.append('\n');
                if (line1Prefix != null) {
                    sb.append(line1Prefix);
                }
                lineLen = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Deprecated.
     * Вычисляет 16-битную контрольную сумму по IL байтам буфера INBUF, начиная с индекса IX,
     * и записывает её в INBUF[IN] (старший байт) и INBUF[IN + 1] (младший байт).
     */
    @Deprecated
    public static void crc16(byte[] INBUF, int IX, int IL, int IN) {

        int I, CNT, J, Z, AA;
        int Z1, i2, i4, ITR;
        // The 16-bit register Z starts at zero, and each byte is processed bit by bit, most
        // significant first.
        Z = 0;
        CNT = IL;
        if (CNT > 0) {
            I = IX;
            while (CNT > 0) {
                // The byte is sign-extended, but only bit 0x80 is tested, and the left shift each
                // round brings the next bit into that position.
                J = INBUF[I];
                AA = 8;
                while (AA > 0) {
                    // Z1 - исключающее ИЛИ старшего бита данных и бита 15 регистра
                    Z1 = 1;
                    if (((J & 0x80) != 0 && (Z & 0x8000) != 0) || ((J & 0x80) == 0 && (Z & 0x8000) == 0)) {
                        Z1 = 0;
                    }

                    // i2 is Z1 XOR register bit 14; it becomes the new bit 15.
                    i2 = 1;
                    if ((Z1 != 0 && (Z & 0x4000) != 0) || (Z1 == 0 && (Z & 0x4000) == 0)) {
                        i2 = 0;
                    }

                    // i4 is Z1 XOR register bit 1; it becomes the new bit 2.
                    i4 = 1;
                    if ((Z1 != 0 && (Z & 0x02) != 0) || (Z1 == 0 && (Z & 0x02) == 0)) {
                        i4 = 0;
                    }

                    // After the shift, the feedback Z1 enters bit 0 and the XORed bits replace
                    // bits 2 and 15.
                    ITR = (Z << 1);
                    J = (J << 1);

                    if (Z1 != 0) {
                        ITR |= 1;
                    }

                    if (i4 != 0) {
                        ITR |= 4;
                    } else {
                        ITR &= 0xFFFB;
                    }

                    if (i2 != 0) {
                        Z = ITR | 0x8000;
                    } else {
                        Z = ITR & 0x7FFF;
                    }

                    --AA;
                }
                --CNT;
                ++I;
            }
        }
        // Written big-endian after the loop, so the target may overlap the summed range. With IL
        // of zero or less, both bytes become 0x00.
        INBUF[IN + 1] = (byte) (Z & 0xFF);
        INBUF[IN] = (byte) ((Z >> 8) & 0xFF);
    }

    public static String byteToHexString(byte[] data) {
        // Reads data.length, so data must be non-null, whereas the two-argument form returns ""
        // for null.
        return byteToHexString(data, data.length);
    }

    public static String byteToHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            int i = 0;
            while (i < data.length && i < len) {
                // The %X conversion treats a Byte as unsigned, so -1 prints "FF " with a trailing
                // space.
                sb.append(String.format("%02X ", data[i]));
                ++i;
                // A line separator follows every 32nd byte, so 64 bytes give two lines, each
                // ending in a separator.
                if (i % 32 == 0) {
                    sb.append(System.lineSeparator());
                }
            }

        }
        return sb.toString();
    }

    public static String readOneLine(File file) {
        try {
            // FileReader decodes with the platform default charset. null is returned both on an
            // IOException and for an empty file.
            BufferedReader br = new BufferedReader(new FileReader(file));
            String s =  br.readLine();
            br.close();
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public static String createRegexByPortName(String portName) {
        // Limit -1 keeps trailing empty parts, so "/dev/ttyUSB0" gives "ttyUSB0$", "/dev/" gives
        // "$", and a name without a slash is used whole.
        String [] pn = portName.split("/", -1);
        return pn[pn.length-1] + "$";
    }

    public static InetSocketAddress parseInetSocketAddress(String uriString, String delimiter) throws ParseException{
        if (uriString != null) {
            String [] hostAndPort = uriString.split(delimiter);
            if (hostAndPort.length >= 2) {
                String hostname = hostAndPort[0];
                // A non-numeric port throws NumberFormatException rather than ParseException.
                int port = Integer.parseInt(hostAndPort[1]);
                return new InetSocketAddress(hostname, port);
            } else {
                // The error offset 2 marks a missing port, as opposed to 0 for null input.
                throw new ParseException("Invalid parameters.", 2);
            }
        } else {
            throw new ParseException("Invalid parameters.", 0);
        }
    }

    public static boolean isInetAddress(String inetAddress, String delimiter) {
        if (inetAddress != null) {
            String [] hostAndPort = inetAddress.split(delimiter);
            String hostname = (hostAndPort[0] !=  null) ? hostAndPort[0] : inetAddress;
            final Pattern inetAddressPattern = Pattern.compile(IPADDRESS_PATTERN);

            Matcher matcher = inetAddressPattern.matcher(hostname);
            return matcher.matches();
        }
        return false;
    }

    public static int tryParseInt(String value) {
        // -1 is the failure sentinel, also for null, since Integer.parseInt(null) throws
        // NumberFormatException. It cannot be told apart from a parsed "-1".
        int ret = -1;
        try {
            ret = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }

    // Проверка строки на пустоту или равенство null, "" т.е. что в ней нет ничего осязаемого
    public static boolean isNullOrEmpty(String string) {
        // A whitespace-only string such as "  " counts as non-empty.
        return string == null || string.isEmpty();
    }

}
