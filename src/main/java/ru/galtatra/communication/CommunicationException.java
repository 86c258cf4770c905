/*
 * Checked exception for communication failures that wraps a message, a cause or both. Its static
 * helper turns a device error into a decode state.
 */
package ru.galtatra.communication;

import java.io.IOException;

import ru.galtatra.protocol.sa.enums.DecodeStates;

public class CommunicationException extends Exception {
    private static final long serialVersionUID = 5360402163238474306L;

    public CommunicationException() {
        super();
    }

    public CommunicationException(IOException e) {
        super(e);
    }

    public CommunicationException(String msg) {
        super(msg);
    }

    public CommunicationException(Throwable throwable) {
        super(throwable);
    }

    public CommunicationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * With a detail message, err is ignored: text containing "Permission denied" or "Port busy"
     * gives DEVICE_BUSY and anything else gives DEVICE_ERROR. Without one, OK, TIMEOUT and CANCEL
     * map to the same-named states and every other error maps to DEVICE_ERROR.
     */
    public static DecodeStates getTypeError(IDevice.ErrorNetwork err, String detailMessage) {
        DecodeStates res;
        if (detailMessage == null) {
            switch (err) {
                case OK:
                    res = DecodeStates.OK;
                    break;

                case TIMEOUT:
                    res = DecodeStates.TIMEOUT;
                    break;

                case CANCEL:
                    res = DecodeStates.CANCEL;
                    break;

                default:
                    res = DecodeStates.DEVICE_ERROR;
            }
        }
        else {
            res = DecodeStates.DEVICE_ERROR;

            if (detailMessage.contains("Permission denied")) {
                res = DecodeStates.DEVICE_BUSY;
            }
            else if (detailMessage.contains("Port busy")) {
                res = DecodeStates.DEVICE_BUSY;
            }
        }

        return res;
    }

}
