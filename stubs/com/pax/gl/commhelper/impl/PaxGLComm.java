/*
 * Stand-in for the PAX GL CommHelper SDK (vendor jar, not served): entry point that builds USB host
 * channels. Each channel hands its work on to the project's com.pax.usbhost.UsbHost; UsbHost
 * failures come back as CommException.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.usbhost.UsbHost;
import com.pax.usbhost.exception.UsbHostException;

/**
 * Builds USB host channels, each passing every call to its own new UsbHost made with the
 * application context of the first caller, since later getInstance contexts are ignored; a
 * UsbHostException from connect, send or recv comes back as a CommException naming that call.
 */
public class PaxGLComm {
    private static PaxGLComm instance = null;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    /** A new channel with its own UsbHost. */
    public ICommUsbHost createUsbHost() {
        return new UsbHostComm(new UsbHost(context));
    }

    private static class UsbHostComm implements ICommUsbHost {
        private final UsbHost host;

        UsbHostComm(UsbHost host) {
            this.host = host;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointType) {
            host.setUsbDevTobeConnected(device, usbInterface, endpointType);
        }

        @Override
        public void setRecvTimeout(int timeout) {
            host.setRecvTimeout(timeout);
        }

        @Override
        public void setSendTimeout(int timeout) {
            host.setSendTimeout(timeout);
        }

        @Override
        public void connect() throws CommException {
            try {
                host.connect();
            } catch (UsbHostException e) {
                throw new CommException("connect failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void disconnect() throws CommException {
            host.disconnect();
        }

        @Override
        public void send(byte[] data) throws CommException {
            try {
                host.send(data);
            } catch (UsbHostException e) {
                throw new CommException("send failed: " + e.getMessage(), e);
            }
        }

        @Override
        public byte[] recv(int len) throws CommException {
            try {
                return host.recv(len);
            } catch (UsbHostException e) {
                throw new CommException("recv failed: " + e.getMessage(), e);
            }
        }
    }
}
