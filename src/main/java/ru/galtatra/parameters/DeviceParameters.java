/*
 * Holds the terminal-channel and SA-exchange settings, one config key per annotated field. fill
 * matches map keys to annotation names through reflection, converts the text according to the
 * field's declared type in parse, and sets the field. parameterFields supplies the field list to
 * both fill and toString, and it includes a subclass's annotated fields too. The copy constructor
 * copies every field, sessionID included, and ServiceParameters' copy constructor chains to it.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.galtatra.parameters.AnnoParameters.PARAM_ORDER;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Settings of the terminal channel and of the SA exchange. Each annotated field is one config key
 * (its annotation name, read by fill) and one row of the Android settings screen. Times are in
 * seconds.
 */
public class DeviceParameters implements IParameters {

    private static final Log logger = Log.getInstance();

    /**
     * Channel kinds. parse upper-cases the config text before valueOf, so "bt" selects BT.
     */
    public enum Connection {
        IP, COM, BT
    }

    /**
     * Values of an "OnOff" settings row.
     */
    public enum OnOff {
        ON, OFF
    }

    /**
     * An unknown name makes valueOf throw inside fill, which logs the error and keeps COM.
     */
    @AnnoParameters(name = "CONNECTION_TYPE", type = "Enum", order = PARAM_ORDER.HIGHEST)
    private Connection connection = Connection.COM;

    @AnnoParameters(name = "IPADDRESS", type = "Address", order = PARAM_ORDER.PARAM_DEPENDENT)
    private InetSocketAddress ipAddress = new InetSocketAddress("127.0.0.1", 9016);

    /**
     * Stored as given once fill has trimmed it; no conversion is applied.
     */
    @AnnoParameters(name = "BLUETOOTH_NAME", type = "String", order = PARAM_ORDER.PARAM_DEPENDENT)
    private String bluetoothName = "";

    /**
     * PC serial port name ("COM7", "/dev/ttyACM0"); on Android COM means USB and needs no name.
     */
    @AnnoParameters(name = "CONNECTION_COM_PORT", type = "String", show = false)
    private String comPort = "";

    /**
     * Read with Integer.valueOf, so "115200" parses while "115 200" throws and is logged.
     */
    @AnnoParameters(name = "CONNECTION_BAUDRATE", show = false)
    private int baudrate = 115200;

    /**
     * Limit of a whole exchange; 0 or less means none.
     */
    @AnnoParameters(name = "SA_TIMEOUT")
    private Integer timeout = 0;

    /**
     * Wait for each packet from the terminal.
     */
    @AnnoParameters(name = "SA_WAIT_PACKET")
    private int waitPacket = 60;

    /**
     * Like the other SA times, this is a count of seconds; a caller must convert it before using
     * it as a millisecond timeout.
     */
    @AnnoParameters(name = "SA_WAIT_ACK")
    private int waitACK = 5;

    @AnnoParameters(name = "SA_RECONNECTION_DELAY")
    private int reconnectionDelay = 5;

    @AnnoParameters(name = "SA_CONNECT_TIMEOUT")
    private int connectTimeOut = 30;

    /**
     * Every boolean here accepts ON/OFF, YES/NO or TRUE/FALSE in any letter case.
     */
    @AnnoParameters(name = "TRIPLEACK", type = "OnOff")
    private boolean tripleACK = false;

    /**
     * The only boolean setting that defaults to true.
     */
    @AnnoParameters(name = "HEX_STRING_FORMAT", type = "YesNo")
    private boolean hexFormat = true;

    /**
     * Field ids always answered in hex, e.g. "1,25"; null for none.
     */
    @AnnoParameters(name = "OUTPUT_HEX_FIELDS", type = "String", show = false)
    private List<Integer> responseHexFields = null;

    @AnnoParameters(name = "CONFIRM_OPERATION", type = "YesNo")
    private boolean confirm = false;

    @AnnoParameters(name = "CONTROL_SEND_DATA", type = "YesNo")
    private boolean controlSendData = false;

    /**
     * Parsed and kept even while CONTROL_SEND_DATA is off.
     */
    @AnnoParameters(name = "CONTROL_SEND_DATA_TIMEOUT")
    private int controlSendDataTimeout = 30;

    @AnnoParameters(name = "FLAG_FUNC", type = "YesNo")
    private boolean flagFunc = false;

    /**
     * Set per request, never read from the config.
     */
    private String sessionID = null;

    /**
     * Starts from the defaults above; fill then overrides only the keys that are present.
     */
    public DeviceParameters() {
    }

    /**
     * Shallow copy: the responseHexFields list is shared with p, so a change made to the list
     * through either object shows in both.
     */
    public DeviceParameters(DeviceParameters p) {
        connection = p.connection;
        ipAddress = p.ipAddress;
        bluetoothName = p.bluetoothName;
        comPort = p.comPort;
        baudrate = p.baudrate;
        timeout = p.timeout;
        waitPacket = p.waitPacket;
        waitACK = p.waitACK;
        reconnectionDelay = p.reconnectionDelay;
        connectTimeOut = p.connectTimeOut;
        tripleACK = p.tripleACK;
        hexFormat = p.hexFormat;
        responseHexFields = p.responseHexFields;
        confirm = p.confirm;
        controlSendData = p.controlSendData;
        controlSendDataTimeout = p.controlSendDataTimeout;
        flagFunc = p.flagFunc;
        // sessionID is copied as well, so a copy keeps the source's session until setSessionID
        // changes it.
        sessionID = p.sessionID;
    }

    /**
     * Keys are the annotation names, matched ignoring case. Values take the forms the settings
     * screen writes: ON/OFF or Yes/No (also true/false), "a.b.c.d:port", enum names, numbers. An
     * unknown key is skipped; a bad value is logged and the field keeps its value.
     */
    @Override
    public void fill(Map<String, String> params) {
        // A null map leaves every field unchanged.
        if (params == null) {
            return;
        }
        List<Field> fields = parameterFields();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null key or value are skipped without being logged.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // Upper-casing with the ROOT locale lets "sa_timeout" match SA_TIMEOUT whatever the
            // platform locale is, for example under Turkish dotless-i rules.
            String key = entry.getKey().toUpperCase(Locale.ROOT);
            // Linear scan for each key; the first field with that name wins, and DeviceParameters'
            // fields come first.
            for (Field field : fields) {
                if (field.getAnnotation(AnnoParameters.class).name().equals(key)) {
                    try {
                        // The value is trimmed first, so " 30 " becomes 30.
                        Object value = parse(field, entry.getValue().trim());
                        // parse returns null for an unrecognised boolean word or an unhandled
                        // field type. Throwing here sends that case to the same log line as a
                        // conversion failure.
                        if (value == null) {
                            throw new IllegalArgumentException("unknown value");
                        }
                        // field.set unboxes the value for primitive fields. It can write private
                        // fields because parameterFields made them accessible.
                        field.set(this, value);
                    } catch (Exception e) {
                        // The field keeps its earlier value, and fill goes on with the next entry.
                        logger.e("Config " + key + "=" + entry.getValue() + ": " + e.getMessage());
                    }
                    // The scan stops after the matching field; a key with no matching field falls
                    // through without any log.
                    break;
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Field field, String value) throws Exception {
        // The conversion is chosen by the field's declared Java type, not by the annotation's type
        // string.
        Class<?> type = field.getType();
        if (type == String.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == boolean.class) {
            // Matching ignores letter case: "Yes", "on" and "TRUE" give true, and any other word
            // gives null.
            switch (value.toUpperCase(Locale.ROOT)) {
                case "ON": case "YES": case "TRUE":
                    return Boolean.TRUE;
                case "OFF": case "NO": case "FALSE":
                    return Boolean.FALSE;
                default:
                    return null;
            }
        } else if (type == InetSocketAddress.class) {
            return Utils.parseInetSocketAddress(value, ":");
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, value.toUpperCase(Locale.ROOT));
        } else if (type == List.class) {
            List<Integer> list = new ArrayList<>();
            for (String id : value.split("[,;\\s]+")) {
                if (!id.isEmpty()) {
                    // A piece that is not a number throws, so the whole value is rejected and the
                    // field keeps its old list.
                    list.add(Integer.valueOf(id));
                }
            }
            return list;
        }
        // Any other field type returns null, which fill logs as "unknown value".
        return null;
    }

    /**
     * Annotated fields of this object's classes, DeviceParameters' first.
     */
    private List<Field> parameterFields() {
        List<Field> fields = new ArrayList<>();
        // Walks from the runtime class up to Object. Each class's fields are inserted from index 0
        // through pos, so every superclass's fields end up before its subclass's fields. For
        // ServiceParameters this puts the DeviceParameters keys first, each class in the order
        // getDeclaredFields returns.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            int pos = 0;
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(AnnoParameters.class)) {
                    // Needed because every parameter field is private.
                    field.setAccessible(true);
                    fields.add(pos++, field);
                }
            }
        }
        return fields;
    }

    @Override
    public String toString() {
        // Produces text such as "ServiceParameters {CONNECTION_TYPE=COM, ..., sessionID=null}",
        // with keys in parameterFields order.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" {");
        for (Field field : parameterFields()) {
            sb.append(field.getAnnotation(AnnoParameters.class).name()).append('=');
            try {
                sb.append(field.get(this));
            } catch (IllegalAccessException e) {
                // A field that cannot be read shows as "?" instead of breaking the whole string.
                sb.append('?');
            }
            sb.append(", ");
        }
        // sessionID has no annotation, so it is appended on its own at the end.
        return sb.append("sessionID=").append(sessionID).append('}').toString();
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public InetSocketAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(InetSocketAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getComPort() {
        return comPort;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    /**
     * Windows port by number: 7 gives "COM7".
     */
    public void setComPortNumber(int number) {
        this.comPort = "COM" + number;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getWaitPacket() {
        return waitPacket;
    }

    public int getWaitACK() {
        return waitACK;
    }

    public int getReconnectionDelay() {
        return reconnectionDelay;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public boolean isTripleACK() {
        return tripleACK;
    }

    public boolean isHexFormat() {
        return hexFormat;
    }

    public List<Integer> getResponseHexFields() {
        return responseHexFields;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public boolean isControlSendData() {
        return controlSendData;
    }

    public int getControlSendDataTimeout() {
        return controlSendDataTimeout;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public boolean isFlagFunc() {
        return flagFunc;
    }
}
