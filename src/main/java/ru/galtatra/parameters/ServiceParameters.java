/*
 * Adds service-wide settings to the device ones: server port, cashier address and connect timeout,
 * PC port search and config watching, and log level, folder and retention. All are annotated
 * fields, which DeviceParameters' reflective fill, parse and toString find through getClass(). The
 * copy constructor copies the device settings and sessionID through super, then its own fields.
 */
package ru.galtatra.parameters;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import ru.galtatra.util.logging.Log;

/**
 * Service-wide settings on top of the device ones. fill (inherited) reads these keys as well.
 */
public class ServiceParameters extends DeviceParameters {

    /**
     * Decimal integer; the default is 9015.
     */
    @AnnoParameters(name = "SERVERPORT")
    private int serverPort = 9015;

    /**
     * Cashier software address; null when there is none.
     */
    @AnnoParameters(name = "IPADDRESS_GUI", type = "Address")
    private InetSocketAddress ipAddressGUI = null;

    @AnnoParameters(name = "CONNECT_TIMEOUT_GUI")
    private Integer connectTimeOutGui = 1;

    /**
     * Search the COM port after a failed open (PC only).
     */
    @AnnoParameters(name = "AUTO_SEARCH", type = "YesNo", show = false)
    private boolean autoSearch = false;

    /**
     * Restart the service when the config folder changes (PC only).
     */
    @AnnoParameters(name = "CONFIG_WATCHER", type = "YesNo", show = false)
    private boolean configWatcher = false;

    /**
     * Parsed by enum name after upper-casing, so "advanced" gives ADVANCED; an unknown name is
     * logged and the default stays.
     */
    @AnnoParameters(name = "LOG_TYPE", type = "Enum")
    private Log.LogLevel logType = Log.LogLevel.ADVANCED;

    /**
     * null or empty means the default log folder.
     */
    @AnnoParameters(name = "LOG_PATH", type = "String", show = false)
    private String logPath = null;

    /**
     * Days a log file is kept.
     */
    @AnnoParameters(name = "LOG_CLEAR_TIME")
    private Integer logClearTime = 30;

    public ServiceParameters() {
    }

    /**
     * Copies the fields one by one after super(p); ipAddressGUI is shared with p, not duplicated.
     */
    public ServiceParameters(ServiceParameters p) {
        super(p);
        serverPort = p.serverPort;
        ipAddressGUI = p.ipAddressGUI;
        connectTimeOutGui = p.connectTimeOutGui;
        autoSearch = p.autoSearch;
        configWatcher = p.configWatcher;
        logType = p.logType;
        logPath = p.logPath;
        logClearTime = p.logClearTime;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Returns the stored InetSocketAddress typed as SocketAddress; it is null until IPADDRESS_GUI
     * is set.
     */
    public SocketAddress getIpAddressGUI() {
        return ipAddressGUI;
    }

    public Integer getConnectTimeOutGui() {
        return connectTimeOutGui;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public boolean isConfigWatcher() {
        return configWatcher;
    }

    public Log.LogLevel getLogType() {
        return logType;
    }

    public String getLogPath() {
        return logPath;
    }

    public Integer getLogClearTime() {
        return logClearTime;
    }
}
