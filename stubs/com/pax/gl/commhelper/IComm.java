/*
 * Stand-in for the PAX GL CommHelper SDK (vendor jar, not served): a communication channel, only
 * the members USBPax uses. The implementation (PaxGLComm.createUsbHost) hands on to the project's
 * com.pax.usbhost.UsbHost.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {

    /** Receive timeout in ms. */
    void setRecvTimeout(int timeout);

    /** Send timeout in ms. */
    void setSendTimeout(int timeout);

    void connect() throws CommException;

    void disconnect() throws CommException;

    /** Sends all of data. */
    void send(byte[] data) throws CommException;

    /** Waits up to the receive timeout for len bytes; returns what came, possibly empty. */
    byte[] recv(int len) throws CommException;
}
