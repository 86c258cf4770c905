/*
 * Checked exception whose message holds only the numeric code, so code 2 reads "USB host error 2".
 */
package com.pax.usbhost.exception;

/**
 * Failure of a UsbHost operation. Codes used by UsbHost: 1 connect, 2 send, 3 receive (not
 * connected or connection closed), 5 receive cancelled.
 */
public class UsbHostException extends Exception {

    public UsbHostException(int code) {
        super("USB host error " + code);
    }
}
