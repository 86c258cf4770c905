/*
 * Stand-in for the PAX GL CommHelper SDK (vendor jar, not served): the checked exception of its
 * channels. Here it wraps the UsbHostException of the project's com.pax.usbhost.UsbHost.
 */
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message, Throwable cause) {
        super(message, cause);
    }
}
