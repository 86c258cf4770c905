/*
 * Watches an SADecoder's device: setObject() stores the decoder and its device, condition()
 * refuses a null device, and the base class thread repeats check() until the device stops
 * answering, then calls the decoder's notification() once.
 */
package ru.galtatra.communication.notification;

import java.util.regex.Pattern;

import ru.galtatra.communication.IDevice;
import ru.galtatra.protocol.sa.SADecoder;

/**
 * Нотификация подключения/отключения устройств.
 */
public class DeviceNotification extends BaseNotification {
    private SADecoder object = null;
    private IDevice device;

    private String ComPortName = null;
    private Pattern pattern = null;

    @Override
    public boolean condition() {
        return this.device != null;
    }

    @Override
    public boolean check() {
        // For Serial, checkDevice() pauses a second before each test, which paces this loop.
        if (device.checkDevice()) {
            return true;
        }

        object.notification();

        return false;
    }

    @Override
    public boolean setObject(Object obj) {
        boolean condition = false;

        if (obj instanceof SADecoder) {
            object = (SADecoder) obj;
            device = object.getDevice();
            condition = true;
        }

        return condition;
    }
}
