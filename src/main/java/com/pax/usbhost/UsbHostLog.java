/*
 * Static helpers that pass each USB host message to the shared service Log at debug, error or
 * warning level. The message is prefixed with its tag and a colon, so tag "Usb" and message "open"
 * give "Usb: open".
 */
package com.pax.usbhost;

import ru.galtatra.util.logging.Log;

/**
 * Log of UsbHost: writes to the service log (its level applies), the tag before the message.
 */
public class UsbHostLog {
    private static final Log logger = Log.getInstance();

    /**
     * The private constructor allows static use only.
     */
    private UsbHostLog() {}

    public static void d(String tag, String msg) {
        logger.d(tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        logger.e(tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        logger.w(tag + ": " + msg);
    }
}
