/*
 * Process-wide singleton that hands out communication channels and keeps a static registry of the
 * ones that initialised. getCommunication derives a key from the connection type and address and
 * reuses a matching registered device, re-initialising it if needed. Otherwise it builds a channel
 * for the current OS, wraps IP and Bluetooth channels in BufferedDevice, and registers the channel
 * once init succeeds. Other methods close everything in the registry or tag registered devices
 * with a terminal id.
 */
package ru.galtatra.communication;

import android.bluetooth.BluetoothAdapter;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import ru.galtatra.communication.android.Bluetooth;
import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class FactoryCommunication {
    private static final String LOG_TAG = FactoryCommunication.class.getSimpleName();
    private static FactoryCommunication factoryComm;
    private static Log logger = Log.getInstance();
    /**
     * Stays UNKNOWN until getInstance first builds the singleton; the create methods return null
     * for UNKNOWN.
     */
    private static Utils.OSType os = Utils.OSType.UNKNOWN;
    private static ConcurrentLinkedDeque<DeviceInformation> deviceList = new ConcurrentLinkedDeque<>();

    private FactoryCommunication() {
        os = Utils.getOSType();
    }

    // thread safe singleton
    public static synchronized FactoryCommunication getInstance() {
        if (factoryComm == null)
            factoryComm = new FactoryCommunication();
        return factoryComm;
    }

    /**
     * The key is the IP address's toString, the COM port name or the Bluetooth name; other
     * connection types leave it null.
     */
    public synchronized IDevice getCommunication(DeviceParameters params) {
        DeviceParameters.Connection type;
        type = params.getConnection();
        String deviceParam = null;
        switch (type){
            case IP:
                deviceParam = params.getIpAddress().toString();
                break;
            case COM:
                deviceParam = params.getComPort();
                break;
            case BT:
                deviceParam = params.getBluetoothName();
                break;
            default:
                break;
        }
        DeviceInformation deviceInfo = new DeviceInformation(null, type, deviceParam);
        // contains relies on DeviceInformation.equals, so this probe with a null device finds an
        // entry registered for the same type and address.
        if (deviceList.contains(deviceInfo)) {
            Iterator<DeviceInformation> iter = deviceList.iterator();
            while (iter.hasNext()) {
                DeviceInformation tmp = iter.next();
                if (tmp.equals(deviceInfo)) {
                    logger.v(LOG_TAG+" found device info");
                    // On Android, a COM entry whose device reports closed is removed and closed,
                    // and the search goes on; if nothing else matches, a new channel is created
                    // below.
                    if (type == DeviceParameters.Connection.COM &&
                              os == Utils.OSType.ANDROID &&
                              tmp.getDevice().isClosed()) {
                        boolean result = deviceList.remove(tmp);
                        tmp.getDevice().close();
                        logger.v(LOG_TAG+" device info remove = " + result);
                        continue;
                    }

                    // A reused device that lost its initialised state is re-initialised with the
                    // current params, and the result of init is not checked.
                    if (!tmp.getDevice().isInit()) {
                        tmp.getDevice().init(params);
                    }

                    return tmp.getDevice();
                }
            }
        }

        IDevice channel = null;
        try {
            switch (type) {
                case COM:
                    channel = createUsbHost();
                    break;
                case IP:
                    channel = createTcpClient();
                    // TCP and Bluetooth reads go through a BufferedDevice; COM channels are used
                    // as created. A channel that could not be created stays null.
                    if (channel != null)
                        channel = new BufferedDevice(channel);
                    break;
                case BT:
                    channel = createBTClient(params.getBluetoothName());
                    if (channel != null)
                        channel = new BufferedDevice(channel);
                    break;
                default:
                    break;
            }

            // Only a channel whose init succeeds is registered. If init returns false, the channel
            // is still returned unregistered, so the next call creates another one.
            if (channel != null) {
                logger.v(LOG_TAG+" try device init");
                if (channel.init(params)) {
                    deviceInfo = new DeviceInformation(channel, type, deviceParam);
                    deviceList.add(deviceInfo);
                    logger.v(LOG_TAG + " device info add = " + channel);
                    return deviceInfo.getDevice();
                }
            }
        }
        catch (Exception e) {
            // Any exception from creation or init is logged, and the method returns whatever
            // channel had been assigned, possibly null.
            logger.e(LOG_TAG+" error initializing device: " + e.getMessage(), e);
        }
        return channel;
    }

    /**
     * Empties the registry and closes each device that is still open.
     */
    public synchronized void freeOpenedCommunications() {
        while (deviceList.size() > 0) {
            IDevice tmp = deviceList.remove().getDevice();
            if (tmp != null && tmp.isOpen())
                tmp.close();
        }
    }

    private IDevice createTcpClient() {
        switch (os) {
            case WINDOWS:
            case LINUX:
            case ANDROID:
                return new TcpClient();
            default:
                return null;
        }
    }

    /**
     * Returns null off Android, when there is no Bluetooth adapter, or when the adapter is
     * disabled.
     */
    private IDevice createBTClient(String BluetoothName) {
        switch(os) {
            case ANDROID:
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    if (btAdapter.isEnabled())
                        return new Bluetooth(BluetoothName);
                    else
                        return null;
                }
                else
                    return null;
            default:
                return null;
        }
    }

    private IDevice createUsbHost() {
        switch (os) {
            case WINDOWS:
            case LINUX:
                return new Serial();

            case ANDROID:
                return USBFactory.getCommunication(AndroidContextProvider.getInstance().getContext(), null);

            default:
                return null;
        }
    }

    /**
     * Tags the first registry entry whose device equals the given one; null or empty ids, null
     * devices and unregistered devices are ignored.
     */
    public void setTerminalID(String idTerminal, IDevice device) {
        if (Utils.isNullOrEmpty(idTerminal) || device == null)
            return;

        for (DeviceInformation deviceInfo : deviceList) {
            if (device.equals(deviceInfo.getDevice())) {
                deviceInfo.setIdTerminal(idTerminal);
                return;
            }
        }
    }

    /**
     * Returns null for a null or empty id, or when no registry entry carries it.
     */
    public IDevice getTerminalByID(String idTerminal) {
        if (Utils.isNullOrEmpty(idTerminal))
            return null;

        for (DeviceInformation deviceInfo : deviceList) {
            if (idTerminal.equals(deviceInfo.getIdTerminal())) {
                return deviceInfo.getDevice();
            }
        }

        return null;
    }
}
