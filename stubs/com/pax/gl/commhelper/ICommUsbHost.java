/*
 * Stand-in for the PAX GL CommHelper SDK (vendor jar, not served): the USB host channel, handed on
 * to the project's com.pax.usbhost.UsbHost.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public interface ICommUsbHost extends IComm {

    /**
     * Device to connect. A null interface lets connect() pick the device's PAX/CDC interface with
     * bulk endpoints; otherwise endpointType is the transfer type of that interface's endpoints.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointType);
}
