/*
 * Drives one Android USB host connection to a single device and offers connect, send, receive,
 * reset and disconnect over it. A caller picks a device from getUsbDevList and passes it to
 * setUsbDevTobeConnected, which sorts it by vendor and product id into either the framed posvcom
 * path or the plain bulk CDC path. The caller then calls connect, which asks for permission,
 * claims an interface, finds the endpoints and starts watching for detach. On the posvcom path
 * every transfer is wrapped in commands with a 4-byte header, a 4-bit sequence number and a
 * nibble-split XOR checksum, and a status command reports how much the peer holds and how much
 * room it has; on the CDC path raw bulk reads feed a ring buffer that recv drains. Public transfer
 * methods lock the instance, while cancelRecv, reset and disconnect clear the volatile isRecving
 * flag first so a running recv loop ends and frees the lock.
 */
package com.pax.usbhost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import com.pax.usbhost.exception.UsbHostException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class UsbHost {
    private static final String TAG = "UsbHost";
    private UsbManager mUsbManager = null;
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    /**
     * Interface chosen for the next connect, either passed in or found by connect; it becomes
     * mInterface only after claimInterface succeeds, and disconnect leaves it set, so a later
     * connect reuses it without searching again.
     */
    private UsbInterface mInterfaceTemp = null;
    /**
     * When true, the CDC interface search in connect keeps scanning and takes the last matching
     * interface instead of the first; the posvcom search always passes false.
     */
    private boolean isDaemonMode = false;
    private UsbEndpoint mEndpointOut = null;
    private UsbEndpoint mEndpointIn = null;
    /**
     * Max packet sizes of the chosen endpoints, -1 until findEndpoints records them. They set the
     * piece size of every bulk transfer, the cache size in cdc_recv and the zero-length-packet
     * test in posvcom_recv.
     */
    private int mEndpointInMaxSize = -1;
    private int mEndpointOutMaxSize = -1;
    /**
     * Created only for CDC-path devices, with 10240 bytes, and kept across connections; cdc_recv
     * parks each bulk read here and hands the bytes out on later calls.
     */
    private UsbRingBuffer recvRingBuffer = null;
    private UsbDeviceConnection mDeviceConnection = null;
    /**
     * Selects the framed command protocol (true) or raw bulk transfers (false) in send, recv,
     * reset and recvNonBlocking; setUsbDevTobeConnected sets it from the device category.
     */
    private boolean isPosvcom = true;
    /**
     * Volatile because cancelRecv, reset and disconnect clear it without holding the instance
     * lock, while recv holds that lock and reads the flag on every loop turn.
     */
    private volatile boolean isRecving = false;
    /**
     * Set true only as the last step of connect and false in disconnect; bulkTransferIn and
     * bulkTransferOut return -101 whenever it is false, and the layers above pass -101 up as
     * connection closed.
     */
    private boolean isConnected = false;
    private static final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
    /**
     * Class, subclass and protocol triples that connect hands to findPaxSpecilInterface when no
     * interface was given: 0xff (the USB vendor-specific class) for posvcom and 0x0a (the CDC data
     * class) for CDC.
     */
    private final int POSVCOM_INTERFACE_CLASS = 0xff;
    private final int POSVCOM_INTERFACE_SUBCLASS = 0x0;
    private final int POSVCOM_INTERFACE_PROTOCOL = 0x0;
    private final int CDC_INTERFACE_CLASS = 0x0a;
    private final int CDC_INTERFACE_SUBCLASS = 0x0;
    private final int CDC_INTERFACE_PROTOCOL = 0x0;

    /**
     * Endpoint type findEndpoints must match; connect sets PAX_ENDPOINT_XFER_BULK when it picks
     * the interface itself, and that value equals UsbConstants.USB_ENDPOINT_XFER_BULK.
     */
    private int mEndPointXferType;
    private final int PAX_ENDPOINT_XFER_BULK = 2;

    /**
     * Compared against the device's vendor and product ids in getUsbDeviceVidType; PAX_PID_UNREG
     * counts only together with PAX_VID_UNREG.
     */
    private final int PAX_PID_UNREG = 0x0101;
    private final int PAX_VID_UNREG = 0x1234;            //old Monitor, Prolin, Allwinner Paydroid device
    private final int PAX_VID_ANDROID_UNREG = 0x0327;    //old Qualcomm Paydroid device
    private final int PAX_VID_REG = 0x2fb8;

    /**
     * Largest framed command: a 4-byte header plus up to 508 payload bytes on send. connect also
     * sends this value in the transfer-protocol control request.
     */
    private final int PAX_MAX_PROTO_PACKET_SIZE = 512;
    private final int PAX_PROTO_HEADER_SIZE = 4;

    private BroadcastReceiver mUsbReceiver = null;

    /**
     * Timeouts in milliseconds. connectTimeout bounds the permission wait, recvTimeout is the
     * overall deadline of one recv call, and sendTimeout is the per-packet timeout of the raw CDC
     * send; the posvcom commands use a fixed 200 ms instead.
     */
    private int connectTimeout = 20000;
    private int sendTimeout = 20000;
    private int recvTimeout = 20000;

    /**
     * Taken from the last good reply. tx_left comes from status offset 12 and caps how much the
     * posvcom receive paths ask for; rx_left comes from status offset 16, or offset 16 of a
     * data-out acknowledgement, and caps outbound chunks. The start value -1 makes the first
     * cmdBulkOut query status before sending.
     */
    private int tx_left = -1;
    private int rx_left = -1;
    /**
     * 4-bit command sequence shared by all three command kinds; it advances once per command, not
     * per retry, so retries reuse it and every reply must echo it.
     */
    private byte seq;
    /**
     * Shared 512-byte buffer for posvcom reads; the payload starts at offset 4 and must be copied
     * out before the next read overwrites it.
     */
    private byte[] paxProtoBuffer = new byte[PAX_MAX_PROTO_PACKET_SIZE];
    /**
     * Permission result written by the permission receiver: 0 when granted, -1 otherwise. It is
     * reset to -1 at the start of every request, so a wait that times out reports -1.
     */
    private int gRet = -1;
    private UsbSynchronizer mUsbSynchronizer;

    private enum EEndian {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    private enum EUsbDeviceVidType{
        USB_OTHER_VENDOR,
        USB_PAX_TRADITIONAL_UNREG,
        USB_PAX_PAYDROID_UNREG,
        USB_PAX_TRADITIONAL_REG,
        USB_PAX_PAYDROID_REG
    }

    private enum EUsbDeviceCategory {
        POSVCOM,
        CDC
    }

    /**
     * One-shot latch between the permission broadcast and the thread blocked in requestPermission.
     * setResultKnown wakes the waiter; waitForResult returns when that happens or the timeout
     * passes, without saying which, so the caller reads gRet.
     */
    class UsbSynchronizer {
        private boolean usbResultKnown = false;

        public synchronized void setResultUnKnown() {
            usbResultKnown = false;
        }

        public synchronized void setResultKnown() {
            usbResultKnown = true;
            notifyAll();
        }

        /**
         * Waits in one-second slices and checks the deadline after each, so it can return up to
         * about a second late; with timeout 20000 and no answer it wakes about 20 times. On
         * timeout it marks the result known itself.
         */
        public synchronized void waitForResult(int timeout) throws InterruptedException {
            long endTime = System.currentTimeMillis() + timeout;
            while (!usbResultKnown) {
                wait(1000);
                if (endTime <= System.currentTimeMillis()) {
                    usbResultKnown = true;
                    break;
                }
            }
        }
    }

    private Context context;

    /**
     * Keeps the application context, which connect and requestPermission use to register receivers
     * and disconnect uses to unregister them; register and unregister must go through the same
     * context.
     */
    public UsbHost(Context context) {

        this.context=context.getApplicationContext();
        mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

    }


    //UsbDevices
    public class UsbDevInfo{
        /**
         * Pairs a device with a flag that getUsbDevList sets when its ids match any of the known
         * vendor types.
         */
        private UsbDevice device;
        private boolean isPaxDevice;

        public UsbDevice getDevice() {
            return device;
        }
        public void setDevice(UsbDevice device) {
            this.device = device;
        }
        public void setIsPaxDevice(boolean isPaxDevice){
            this.isPaxDevice = isPaxDevice;
        }
        public boolean isPaxDevice() {
            return isPaxDevice;
        }
    }


    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setRecvTimeout(int recvTimeout) {
        this.recvTimeout = recvTimeout;
    }

    public int getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(int paxSendTimeout) {
        this.sendTimeout = paxSendTimeout;
    }

    public int getRecvTimeout() {
        return recvTimeout;
    }

    /**
     * API: get Usb Device List
     *
     * @return list of UsbDevInfo
     */
    public ArrayList<UsbDevInfo> getUsbDevList() {
        UsbHostLog.d(TAG, ">>getUsbDevList");
        ArrayList<UsbDevInfo> usbDevInfoList = new ArrayList<UsbDevInfo>();

        // Without the USB host feature the list comes back empty rather than null, so callers can
        // iterate it either way.
        if (!(context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST))) {
            UsbHostLog.e(TAG, "NOT SUPPORT USB HOST!");
            return usbDevInfoList;
        }

        UsbHostLog.d(TAG, "SUPPORT USB HOST!");
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        UsbHostLog.d(TAG, "device counts: " + deviceList.size());

        for (UsbDevice device : deviceList.values()) {
            UsbHostLog.d(TAG, "###########################################");
            UsbHostLog.d(TAG, device + "");
            UsbDevInfo usbDevInfo = new UsbDevInfo();
            usbDevInfo.setDevice(device);
            // The flag is true for any of the four known vendor types; only USB_OTHER_VENDOR gives
            // false.
            if(getUsbDeviceVidType(device) != EUsbDeviceVidType.USB_OTHER_VENDOR){
                usbDevInfo.setIsPaxDevice(true);
            }else{
                usbDevInfo.setIsPaxDevice(false);
            }

            usbDevInfoList.add(usbDevInfo);
            UsbHostLog.d(TAG, "###########################################");
        }

        return usbDevInfoList;
    }

    /**
     * API: set the device to be connected.
     */
    public synchronized void setUsbDevTobeConnected(UsbDevice usbDevice,UsbInterface usbInterface,int usbEndPointXferType){
        UsbHostLog.d(TAG, ">>setUsbDevTobeConnected");
        // A null device leaves every field as it was, so a later connect still uses the earlier
        // device, or fails if none was set.
        if(usbDevice == null){
            return;
        }
        // The category fixes the transfer path for all later calls. The ring buffer is made only
        // for the CDC path and only once, so it survives a change of device.
        if(getUsbDeviceCategory(usbDevice) == EUsbDeviceCategory.POSVCOM){
            isPosvcom = true;
        }else{
            isPosvcom = false;
            if (null == recvRingBuffer) {
                recvRingBuffer = new UsbRingBuffer(10240);    //10K
            }
        }
        mDevice = usbDevice;
        // A null interface makes connect search for one and force bulk endpoints; a given
        // interface is used as it is, together with the given endpoint type, which findEndpoints
        // then matches.
        mInterfaceTemp = usbInterface;
        mEndPointXferType = usbEndPointXferType;
    }

    public void setPaxDaemonMode(boolean isDaemon){
        UsbHostLog.d(TAG, ">>setPaxDaemonMode:"+isDaemon);
        isDaemonMode = isDaemon;
    }

    /**
     * Classifies by vendor id first. For PAX_VID_REG the top nibble of the product id decides:
     * 0x0, 0x1 and 0x3 give TRADITIONAL_REG, 0x2 gives PAYDROID_REG, and anything else falls
     * through to USB_OTHER_VENDOR. Example: pid 0x2105 & 0xf000 = 0x2000, so PAYDROID_REG; pid
     * 0x4001 gives USB_OTHER_VENDOR. PAX_VID_ANDROID_UNREG matches any product id.
     */
    private EUsbDeviceVidType getUsbDeviceVidType(UsbDevice device){
        UsbHostLog.d(TAG, "getVendorId = " + Integer.toHexString(device.getVendorId()));

        if((device.getVendorId() == PAX_VID_UNREG) && (device.getProductId() == PAX_PID_UNREG)) {
            UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old Monitor、Prolin、 Allwinner Paydroid device)");
            return EUsbDeviceVidType.USB_PAX_TRADITIONAL_UNREG;
        }else if (device.getVendorId() == PAX_VID_ANDROID_UNREG){
            UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm Paydroid device)");
            return EUsbDeviceVidType.USB_PAX_PAYDROID_UNREG;
        }else if (device.getVendorId() == PAX_VID_REG){
            if((device.getProductId()&0xf000) == 0){
                UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new Monitor)");
                return EUsbDeviceVidType.USB_PAX_TRADITIONAL_REG;
            }else if((device.getProductId()&0xf000) == 0x1000){
                UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new Prolin device)");
                return EUsbDeviceVidType.USB_PAX_TRADITIONAL_REG;
            }else if((device.getProductId()&0xf000) == 0x2000){
                UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Paydroid device)");
                return EUsbDeviceVidType.USB_PAX_PAYDROID_REG;
            }else if((device.getProductId()&0xf000) == 0x3000){
                UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (RunthOS device)");
                return EUsbDeviceVidType.USB_PAX_TRADITIONAL_REG;
            }
        }
        UsbHostLog.d(TAG, "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
        return EUsbDeviceVidType.USB_OTHER_VENDOR;
    }
    /**
     * Picks the transfer path. Both PAYDROID types are CDC. Traditional types are CDC when the
     * pid's top nibble is 0x3, POSVCOM when its low nibble is 0x1, 0xb or 0xe, and CDC when it is
     * 0x2. Every other case, unknown vendors included, is CDC. Example: pid 0x100b gives 0xb, so
     * POSVCOM; pid 0x3001 is CDC because the top-nibble test runs first; PAX_VID_UNREG with
     * PAX_PID_UNREG has low nibble 1, so POSVCOM.
     */
    private EUsbDeviceCategory getUsbDeviceCategory(UsbDevice device){
        UsbHostLog.d(TAG, "getProductId = " + Integer.toHexString(device.getProductId()));
        EUsbDeviceVidType usbDevVidType = getUsbDeviceVidType(device);
        if(usbDevVidType == EUsbDeviceVidType.USB_PAX_PAYDROID_UNREG || usbDevVidType == EUsbDeviceVidType.USB_PAX_PAYDROID_REG){
            UsbHostLog.d(TAG, "EUsbDeviceCategory = CDC");
            return EUsbDeviceCategory.CDC;
        }else if(usbDevVidType == EUsbDeviceVidType.USB_PAX_TRADITIONAL_UNREG || usbDevVidType == EUsbDeviceVidType.USB_PAX_TRADITIONAL_REG){
            if((device.getProductId()&0xf000) == 0x3000){
                return EUsbDeviceCategory.CDC;
            }

            if (((device.getProductId() & 0xf) == 0x01)
                    || ((device.getProductId() & 0xf) == 0x0b)
                    || ((device.getProductId() & 0xf) == 0x0e)) {
                UsbHostLog.d(TAG, "EUsbDeviceCategory = POSVCOM");
                return EUsbDeviceCategory.POSVCOM;
            } else if ((device.getProductId() & 0xf) == 0x02) {
                UsbHostLog.d(TAG, "EUsbDeviceCategory = CDC");
                return EUsbDeviceCategory.CDC;
            } else {
                UsbHostLog.e(TAG, "Not suport this category)");
            }
        }
        //abnormal product, default return CDC
        return EUsbDeviceCategory.CDC;
    }

    /**
     * API: connect the usb device, the usb device has to be set first
     */
    public synchronized void connect() throws UsbHostException {
        UsbHostLog.d(TAG, ">>connect");
        UsbHostLog.d(TAG, "connect timeout=" + getConnectTimeout());

        //try to open device
        if (mDevice == null) {
            UsbHostLog.e(TAG, "device to be connected has not be set");
            throw new UsbHostException(1);
        }

        // Blocks for up to connectTimeout while the system permission dialog is answered; a
        // denial, a timeout or a grant without a device extra all give a negative result and
        // exception code 1.
        if(requestPermission(mDevice, connectTimeout) < 0)
        {
            UsbHostLog.e(TAG, "requestPermission error");
            throw new UsbHostException(1);
        }

        // Computed once here; it decides below whether the transfer-protocol control request is
        // sent.
        EUsbDeviceVidType usbDevVidType = getUsbDeviceVidType(mDevice);

        //get interface
        if(isPosvcom){
            // The interface search runs only when none was set. Posvcom devices look for 0xff/0/0
            // and take the first match; CDC devices look for 0x0a/0/0 and follow daemon mode.
            // Either way the endpoint type becomes bulk.
            if (mInterfaceTemp == null) {
                mInterfaceTemp = findPaxSpecilInterface(mDevice, POSVCOM_INTERFACE_CLASS, POSVCOM_INTERFACE_SUBCLASS, POSVCOM_INTERFACE_PROTOCOL,false);
                mEndPointXferType = PAX_ENDPOINT_XFER_BULK;
            }
        }else{
            if (mInterfaceTemp == null) {
                if( EUsbDeviceCategory.CDC == getUsbDeviceCategory(mDevice)){
                    mInterfaceTemp = findPaxSpecilInterface(mDevice, CDC_INTERFACE_CLASS, CDC_INTERFACE_SUBCLASS, CDC_INTERFACE_PROTOCOL,isDaemonMode);
                }
                mEndPointXferType = PAX_ENDPOINT_XFER_BULK;
            }
        }
        if (mInterfaceTemp == null) {
            UsbHostLog.e(TAG, "invalid device interface");
            throw new UsbHostException(1);
        }

        //claim interface
        if (!claimInterface()) {
            UsbHostLog.e(TAG, "claimInterface error");
            throw new UsbHostException(1);
        }

        //traditional pax devices
        if(usbDevVidType == EUsbDeviceVidType.USB_PAX_TRADITIONAL_UNREG
                || usbDevVidType == EUsbDeviceVidType.USB_PAX_TRADITIONAL_REG){
            UsbHostLog.d(TAG, "set pax transfer protocol to v2.00");
            // Only the traditional vendor types get this vendor OUT control request, with request
            // USBRQ_SET_TRANSFER_PROTOCOL, value 512 and a 200 ms timeout; a failure is only
            // logged and connect goes on.
            int ret = mDeviceConnection.controlTransfer(
                    (UsbConstants.USB_DIR_OUT|UsbConstants.USB_TYPE_VENDOR), USBRQ_SET_TRANSFER_PROTOCOL,
                    PAX_MAX_PROTO_PACKET_SIZE, 0, null, 0, 200);
            if(ret < 0)
            {
                UsbHostLog.w(TAG, "controlTransfer err:"+ret);
            }
        }

        //get EndPoint
        if (!findEndpoints()) {
            // Reached when neither endpoint was found or a found one has no packet size; finding
            // just one endpoint is enough to get past here, and send and recv each check their own
            // endpoint later.
            UsbHostLog.e(TAG, "findEndpoints error");
            throw new UsbHostException(1);
        }


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The attach/detach receiver is registered once and removed by disconnect. The detach
        // branch compares id, name, vendor and product id, so another device going away leaves
        // this connection open.
        if (mUsbReceiver == null) {
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        UsbHostLog.d(TAG, "vid=" + device.getVendorId());
                        UsbHostLog.d(TAG, "pid=" + device.getProductId());

                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            UsbHostLog.d(TAG, "ACTION_USB_DEVICE_ATTACHED");
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            UsbHostLog.w(TAG, ">>ACTION_USB_DEVICE_DETACHED");
                            if ((mDevice != null) && (device.getDeviceId() == mDevice.getDeviceId())
                                    && (device.getDeviceName().equals(mDevice.getDeviceName()))
                                    && (device.getVendorId() == mDevice.getVendorId())
                                    && (device.getProductId() == mDevice.getProductId())) {
                                UsbHostLog.w(TAG, ">>call disconnect");
                                disconnect();
                            }
                        }
                    }

                }
            };
            context.registerReceiver(mUsbReceiver, intentFilter);
        }
        // Set last, so the bulk helpers refuse transfers with -101 until every setup step above
        // has succeeded.
        isConnected = true;
        UsbHostLog.d(TAG, ">connect success");
    }

    /**
     * Clears isRecving before taking the lock so a recv loop on another thread throws and releases
     * the monitor; without that, this call would wait for the recv to time out. Also runs from the
     * detach receiver. A second call does nothing more, because each step is guarded by a null
     * check.
     */
    public void disconnect() {
        UsbHostLog.d(TAG, ">>disconnect");
        isRecving = false;
        synchronized (this) {
            UsbHostLog.d(TAG, ">disconnect");
            // Emptying the ring buffer keeps bytes from this session from reaching the next recv.
            if (recvRingBuffer != null) {
                recvRingBuffer.reset();
            }
            if (mDeviceConnection != null) {

                if (mInterface != null) {
                    mDeviceConnection.releaseInterface(mInterface);
                    mInterface = null;
                    UsbHostLog.d(TAG, "release inteface");
                }
                mDeviceConnection.close();
                isConnected = false;
                UsbHostLog.d(TAG, "device connection has been closed");
            }
            if (mUsbReceiver != null) {
                context.unregisterReceiver(mUsbReceiver);
                mUsbReceiver = null;
            }
        }
    }

    /**
     * Throws exception code 2 when not connected, when there is no out endpoint, on a transfer
     * error and on a short write; empty or null data returns without any transfer.
     */
    public synchronized void send(byte[] data) throws UsbHostException {
        UsbHostLog.d(TAG, ">>send");
        UsbHostLog.d(TAG, "send timeout=" + getSendTimeout());
        if ((mDeviceConnection == null) || (!isConnected)) {
            UsbHostLog.e(TAG, "send error - not connected");
            throw new UsbHostException(2);
        }

        if (mEndpointOut == null) {
            UsbHostLog.e(TAG, "send error -mEndpointOut==null");
            throw new UsbHostException(2);
        }

        if ((data == null) || (data.length == 0)) {
            UsbHostLog.d(TAG, "no data, noting to do");
            return;
        }

        UsbHostLog.d(TAG, "send data len=" + data.length);

        int ret = -1;
        // The posvcom path splits the data into framed commands and waits for each
        // acknowledgement; the CDC path sends the bytes unchanged in endpoint-sized packets with
        // sendTimeout per packet.
        if (isPosvcom) {
            //posvcom device
            UsbHostLog.d(TAG, ">>posvcom send");
            ret = pax_posvcom_send(data);
        } else {
            //others device
            ret = bulkTransferOut(data, data.length, getSendTimeout());
        }
        if (ret < 0) {
            UsbHostLog.e(TAG, "send error " + ret);
            throw new UsbHostException(2);
        }
        // A partial count from pax_posvcom_send also ends here, for example 508 of 1000 bytes
        // before an error; the exception does not carry how much reached the device.
        if (ret != data.length) {
            UsbHostLog.w(TAG, "send error, has send data bytes =  " + ret);
            throw new UsbHostException(2);
        }
        UsbHostLog.d(TAG, "send success, send data bytes =  " + ret);
    }

    /**
     * Collects exactly len bytes unless recvTimeout passes first; then it returns the bytes
     * gathered so far, or an empty array if none. Exception code 3 means not connected, no in
     * endpoint or connection closed (-101); code 5 means cancelRecv, reset or disconnect cleared
     * isRecving.
     */
    public synchronized byte[] recv(int len) throws UsbHostException {
        UsbHostLog.d(TAG, ">>recv, expLen=" + len);
        UsbHostLog.d(TAG, "recv timeout=" + getRecvTimeout());
        if ((mDeviceConnection == null) || (!isConnected)) {
            UsbHostLog.e(TAG, "recv error - not connected");
            throw new UsbHostException(3);
        }

        if (mEndpointIn == null) {
            UsbHostLog.e(TAG, "recv error -mEndpointIn==null");
            throw new UsbHostException(3);
        }

        if (len <= 0) {
            UsbHostLog.w(TAG, "expect len <=0, nothing to do");
            return new byte[0];
        }

        //store total recved data
        byte[] respondBuffer = new byte[len];
        int hasRecvedLen = 0;
        isRecving = true;

        //Judge receives the data whether is overtime
        long timeOut = System.currentTimeMillis() + getRecvTimeout();
        int curRecvRet = 0;
        // Each turn polls once, with 200 ms per posvcom command or 100 ms per CDC bulk read, so
        // the deadline is checked between polls and can be overrun by one poll. Negative results
        // other than -101 are ignored and the loop retries until the deadline.
        while ((hasRecvedLen < len) && (System.currentTimeMillis() < timeOut)) {
            int curRecvLen = len - hasRecvedLen;
            if (!isRecving) {
                UsbHostLog.w(TAG, "recv terminated! currently recved " + hasRecvedLen);
                throw new UsbHostException(5);
            }
            if (isPosvcom) {
                UsbHostLog.d(TAG, ">>posvcom recv,remaining data len =" + curRecvLen);
                // Example: len 100 with 30 bytes already in: this call asks for 70 and writes at
                // offset 30 of respondBuffer.
                curRecvRet = posvcom_recv_with_offset(respondBuffer, hasRecvedLen, curRecvLen, 200);
            }else {
                UsbHostLog.d(TAG, ">>cdc recv,remaining data len =" + curRecvLen);
                curRecvRet = cdc_recv(respondBuffer, hasRecvedLen, curRecvLen, 100);
            }

            if (curRecvRet > 0) {
                hasRecvedLen += curRecvRet;
            }else if(curRecvRet == -101){
                UsbHostLog.e(TAG, "recv error");
                throw new UsbHostException(3);
            }
        }

        isRecving = false;
        if (hasRecvedLen > 0) {
            //recved some data, include the timeout case
            UsbHostLog.d(TAG, "recved len=" + hasRecvedLen);

            // Example: len 10 but only 6 bytes before the deadline: a 6-byte copy is returned, so
            // callers must check the length.
            if (hasRecvedLen < len) {
                UsbHostLog.w(TAG, "recv not enough data");
                byte[] data = new byte[hasRecvedLen];
                System.arraycopy(respondBuffer, 0, data, 0, hasRecvedLen);
                return data;
            }

            return respondBuffer;
        }else{
            UsbHostLog.d(TAG, "recv nothing");
            return new byte[0];
        }
    }

    public boolean isConnected() {
        if (isConnected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only clears the flag and takes no lock, so it can run while recv holds the lock; recv sees
     * the change at the start of its next turn, at most one poll later.
     */
    public void cancelRecv() {
        UsbHostLog.d(TAG, ">>cancelRecv");
        isRecving = false;
    }

    /**
     * Discards whatever the device has pending and returns quietly when not connected. isRecving
     * is cleared before locking so an active recv ends and frees the monitor. The posvcom path
     * does one status query and one full drain; the CDC path clears the ring buffer and repeats 10
     * ms reads until one comes back empty or null.
     */
    public void reset() {
        UsbHostLog.d(TAG, ">>reset");
        if (mDeviceConnection == null || !isConnected) {
            UsbHostLog.d(TAG, "reset - not connected");
            return;
        }

        if (mEndpointIn == null) {
            UsbHostLog.e(TAG, "reset -mEndpointIn==null");
            return ;
        }

        isRecving = false;
        synchronized (this) {
            UsbHostLog.d(TAG, ">reset");
            if(isPosvcom){
                posvcom_recv_all();
            }else{
                if (recvRingBuffer != null) {
                    recvRingBuffer.reset();
                }

                do {
                    byte[] buffer_clear = cdc_recv_all(10);
                    if((buffer_clear == null)||(buffer_clear.length == 0)){
                        break;
                    }
                }while (true);
                UsbHostLog.d(TAG, "clear cache buffer success");
            }
        }
    }

    /**
     * Polls once and returns what arrives: an empty array means nothing was pending or a non-fatal
     * error, while a null from the helpers means the connection closed and becomes exception code
     * 3. Non-blocking only in that it does not wait for a length; the posvcom path still spends
     * its command exchanges and the CDC read can take up to 100 ms.
     */
    public synchronized byte[] recvNonBlocking() throws UsbHostException {
        UsbHostLog.d(TAG, ">>recvNonBlocking");

        if ((mDeviceConnection == null) || (!isConnected)) {
            UsbHostLog.d(TAG, "recvNonBlocking - not connected");
            throw new UsbHostException(3);
        }

        if (mEndpointIn == null) {
            UsbHostLog.e(TAG, "reset -mEndpointIn==null");
            throw new UsbHostException(3);
        }

        byte[] data = null;
        if (isPosvcom) {
            UsbHostLog.d(TAG, ">>pax posvcom recv");
            data = posvcom_recv_all();
            if (data == null) {
                UsbHostLog.e(TAG, "connection closed");
                throw new UsbHostException(3);

            }
        } else {
            data = cdc_recv_all(100);
            if (data == null) {
                UsbHostLog.e(TAG, "call system inteface error or connection invalid");
                throw new UsbHostException(3);
            }
        }
        return data;
    }

    //----private cdc methods----//
    private int cdc_recv(byte[] recv, int offset, int recvLen, int timeout) {
        // Copies into recv at offset only from the ring buffer. When the buffer is empty it reads
        // one endpoint-sized packet into it and returns 0, so the data reaches the caller on the
        // next call. Example: packet size 64, recvLen 10: the first call stores 30 arriving bytes
        // and returns 0; the second copies 10 and returns 10, leaving 20 buffered. A negative bulk
        // result is passed up unchanged.
        int len = recvRingBuffer.available();
        if (len > 0) {
            if (len >= recvLen) {
                //enough data in buffer
                recvRingBuffer.read(recv, offset, recvLen);
                len = recvLen;
            } else {
                //take what is buffered
                recvRingBuffer.read(recv, offset, len);
            }
        } else {
            byte[] cache = new byte[mEndpointInMaxSize];
            len = bulkTransferIn(cache, mEndpointInMaxSize, timeout);
            if (len > 0) {
                recvRingBuffer.write(cache, len);
            } else if (len < 0) {
                //error or connection has been closed
                return len;
            }
            len = 0;
        }
        return len;
    }

    /**
     * Returns whatever the ring buffer holds, or else one bulk read of up to 1024 bytes trimmed to
     * the count received. null means the connection closed (-101); an empty array means timeout or
     * another error. A fresh read happens only once the ring buffer is empty.
     */
    private byte[] cdc_recv_all(int timeout) {
        if ((null != recvRingBuffer) && (recvRingBuffer.available() > 0)) {
            return recvRingBuffer.read();
        }else{
            byte[] data = new byte[1024];
            int recvced_len = bulkTransferIn(data, 1024, timeout);
            if(recvced_len > 0){
                if(recvced_len == 1024){
                    return data;
                }else{
                    byte[] dataRet = new byte[recvced_len];
                    System.arraycopy(data,0,dataRet,0,recvced_len);
                    return dataRet;
                }
            }else{
                if(recvced_len == -101){
                    return null;
                }else{
                   //timeout or other exception
                    return new byte[0];
                }
            }
        }
    }


    //----private posvcom methods----//
    private int pax_posvcom_send(byte[] proto_data) {
        // Sends proto_data as framed chunks of at most 508 bytes, copied behind the 4-byte header
        // in proto_buffer. cmdBulkOut may send fewer bytes, or 0 when the peer has no room, and
        // rx_i advances only by what it reports, so the next chunk starts right after the last
        // accepted byte. Example: 1000 bytes with ample peer room go out as 508 then 492.
        byte[] proto_buffer = new byte[PAX_MAX_PROTO_PACKET_SIZE];
        int rx_i = 0;
        int data_size = 0;
        int datalen = proto_data.length;
        while (rx_i < datalen) {
            data_size = datalen - rx_i;
            if (data_size > (PAX_MAX_PROTO_PACKET_SIZE - PAX_PROTO_HEADER_SIZE)) {
                data_size = PAX_MAX_PROTO_PACKET_SIZE - PAX_PROTO_HEADER_SIZE;
            }
            System.arraycopy(proto_data, rx_i, proto_buffer, PAX_PROTO_HEADER_SIZE, data_size);
            int ret = cmdBulkOut(proto_buffer, data_size, 200);
            if (ret < 0) {
                UsbHostLog.e(TAG, "cmdBulkOut ret:" + ret + "\n");
                // An error before any byte went out gives -1; after a partial send the count so
                // far is returned, and send treats that as a failure.
                if (rx_i == 0) {
                    //there is no data has been send
                    return -1;
                } else {
                    break;
                }
            }
            rx_i += ret;
        }
        return rx_i;
    }

    /**
     * Queries status first so tx_left is current; with nothing pending it sleeps 50 ms and returns
     * 0, and recv simply polls again. Otherwise the request is capped at tx_left, and by
     * posvcom_recv at 507, and the payload is copied from offset 4 of the shared buffer. Example:
     * recvLen 600 with tx_left 300 asks for 300.
     */
    private int posvcom_recv_with_offset(byte[] proto_data, int offset, int recvLen, int timeout) {
        int actLen = 0;
        int ret = cmdStatus(timeout);
        if (ret < 0) {
            return ret;
        }
        if (tx_left <= 0) {
            SystemClock.sleep(50);
            return 0;
        }

        if (recvLen > tx_left) {
            recvLen = tx_left;
        }

        actLen = posvcom_recv(paxProtoBuffer, recvLen, timeout);
        if (actLen > 0) {
            System.arraycopy(paxProtoBuffer, PAX_PROTO_HEADER_SIZE, proto_data, offset, actLen);
        }
        return actLen;
    }

    /**
     * Drains exactly the tx_left bytes the status reply reports into one array. A read that brings
     * more than remains is cut to tx_remain, so the result never exceeds tx_left. null means the
     * connection closed before any byte arrived; an empty array means no data, a status error or a
     * read that gave nothing.
     */
    private byte[] posvcom_recv_all() {

        int tx_recvLen = 0;
        int ret = cmdStatus(200);
        if ((ret < 0)) {
            UsbHostLog.e(TAG, "cmdStatus=" + ret);

            if (ret == -101) {
                return null;
            } else {
                return new byte[0];
            }
        } else if (tx_left <= 0) {
            UsbHostLog.d(TAG, "pax_recv_all-no data");
            SystemClock.sleep(10);
            return new byte[0];
        }

        ByteArrayOutputStream recv_buf = new ByteArrayOutputStream();
        // Example: tx_left 1200 takes reads of 507, 507 and 186 bytes when each comes back in
        // full; any non-positive read ends the loop.
        while (tx_recvLen < tx_left) {
            int tx_remain = tx_left - tx_recvLen;
            ret = posvcom_recv(paxProtoBuffer, tx_remain, 200);
            if (ret > 0) {
                if ((tx_recvLen+ret) <= tx_left) {
                    recv_buf.write(paxProtoBuffer, PAX_PROTO_HEADER_SIZE, ret);
                    tx_recvLen += ret;
                } else {
                    recv_buf.write(paxProtoBuffer, PAX_PROTO_HEADER_SIZE, tx_remain);
                    tx_recvLen += tx_remain;
                }
            } else {
                break;
            }
        }

        if (tx_recvLen > 0) {
            if (tx_recvLen >= tx_left) {
                //all data have recved
                return recv_buf.toByteArray();
            } else {
                //timeout occur, part of data recved, no solution, has to drop data
                return recv_buf.toByteArray();
            }
        } else if (ret == -101) {
            //connection has been closed
            return null;
        }

        return new byte[0];
    }

    /**
     * Caps one bulk-in command at 507 payload bytes, so a full read plus header is 511 bytes. When
     * header plus payload is an exact multiple of the in endpoint's packet size, a zero-length
     * packet is read so it is not taken as the next reply. Example: packet size 64 and 60 payload
     * bytes make 64, so the extra read follows.
     */
    private int posvcom_recv(byte[] data, int len, int timeout) {
        int ret = 0;
        if (len >= (PAX_MAX_PROTO_PACKET_SIZE - PAX_PROTO_HEADER_SIZE - 1)) {
            ret = cmdBulkIn(data, PAX_MAX_PROTO_PACKET_SIZE - PAX_PROTO_HEADER_SIZE - 1, timeout);
        } else {
            ret = cmdBulkIn(data, len, timeout);
        }

        if (ret > 0) {
            if ((ret + PAX_PROTO_HEADER_SIZE) % mEndpointInMaxSize == 0) {
                UsbHostLog.w(TAG, "@@@current packet size=" + (ret + PAX_PROTO_HEADER_SIZE));
                processZeroLenPacket();
            }
        }
        return ret;
    }

    /**
     * Sends one data-out command (id 0) with up to dn payload bytes, then waits for a 20-byte
     * acknowledgement with id 2, the echoed seq and the peer's new free space at offset 16, which
     * replaces rx_left. Returns the bytes accepted, 0 when the peer reports exactly 6 bytes free
     * (after a 100 ms pause), -101 when closed, a status error code, or -1 after three failed
     * tries.
     */
    private int cmdBulkOut(byte[] data, int dn, int timeout) {
        byte[] resp_data = new byte[20];
        int ret = 0;
        // Status is queried when rx_left is unknown (-1) or exactly 6; the call sends nothing only
        // if rx_left is still 6 afterwards.
        if (rx_left <= 6) {
            if ((rx_left < 0) || (rx_left == 6)) {
                ret = cmdStatus(timeout);
                if (ret != 0) {
                    return ret;
                }
            }
            UsbHostLog.d(TAG, "before send， peer device recv buffer size = " + rx_left);
            if (rx_left == 6) {
                SystemClock.sleep(100);
                return 0;
            }
        }
        // Clips the chunk to the peer's free space minus 6. Example: rx_left=100 with dn=508 or
        // dn=98 sends 94 bytes.
        if (dn > rx_left - 6) {
            dn = rx_left - 6;
        }
        seq = (byte) ((seq + 1) & 0x0f);
        int err = 0;
        // Up to three tries with the same seq; -101 from either transfer ends the loop at once.
        for (int i = 0; i < 3; ++i) {
            // Bytes 0 and 1 are rewritten on every try because set_checksum ORs checksum nibbles
            // into them; dn goes little-endian into bytes 2 and 3.
            data[0] = seq;
            data[1] = 0;
            data[2] = (byte) (dn & 0xff);
            data[3] = (byte) ((dn >> 8) & 0xff);
            set_checksum(data);
            UsbHostLog.d(TAG, "posvcom-out, send proto cmd (" + PAX_PROTO_HEADER_SIZE + " bytes head + " + dn + " bytes data)");
            ret = bulkTransferOut(data, PAX_PROTO_HEADER_SIZE + dn, timeout);

            if (ret < 0) {
                UsbHostLog.e(TAG, "cmdBulkOut0 err:" + ret + " seq:" + seq + "\n");
                if (ret == -101) {
                    //connection has been closed
                    return ret;
                }
                if (err == 0) {
                    err = -1;
                }

                cmdClear();
                continue;
            }

            UsbHostLog.d(TAG, "posvcom-out, recv 20 bytes cmd resp");
            // The acknowledgement is a 4-byte header plus 16 bytes, the same 20-byte shape as a
            // status reply.
            int totalLen = PAX_PROTO_HEADER_SIZE + 16;
            ret = bulkTransferIn(resp_data, totalLen, timeout);

            if (ret != totalLen) {
                UsbHostLog.e(TAG, "cmdBulkOut1 err:" + ret + " seq:" + seq + "\n");
                if (ret == -101) {
                    //connection has been closed
                    return ret;
                }
                if (err == 0) {
                    err = -2;
                }

                cmdClear();
                continue;
            }

            ret = verify_checksum(resp_data);
            if (ret < 0) {
                UsbHostLog.e(TAG, "cmdBulkOut verify err! seq:" + seq + "\n");
                if (err == 0) {
                    err = -3;
                }

                continue;
            }

            // verify_checksum has already stripped the checksum nibbles, so byte 1 holds the reply
            // id and byte 0 the echoed seq.
            if (resp_data[1] != 2) {
                UsbHostLog.e(TAG, "cmdBulkOut id err:" + resp_data[1] + " seq:" + seq + "\n");
                if (err == 0) {
                    err = -4;
                }
                continue;
            }


            if (resp_data[0] != seq) {
                UsbHostLog.e(TAG, "cmdBulkOut id err:" + resp_data[1] + "\n");
                if (err == 0) {
                    err = -5;
                }

                cmdClear();
                continue;
            }

            rx_left = intFromByteArray(resp_data, PAX_PROTO_HEADER_SIZE + 12, EEndian.LITTLE_ENDIAN);
            return dn;
        }
        return -1;
    }

    /**
     * Splits dn bytes into endpoint-sized pieces sent from successive offsets of data. Any failed
     * piece makes the whole call return -100, and isConnected being false gives -101. It locks the
     * same monitor as the public methods, and Java locks are reentrant, so calls from them do not
     * block. Example: dn 1000 with packet size 512 goes out as 512 then 488.
     */
    private synchronized int bulkTransferOut(byte[] data, int dn, int timeout) {
        int hasSendedLen = 0;
        UsbHostLog.d(TAG, "bulkTransferOut, to be send data len=" + dn + " mEndpointOutMaxSize=" + mEndpointOutMaxSize);

        //split send data to packet size mEndpointOutMaxSize
        int needSendLen = 0;
        while (hasSendedLen < dn) {
            needSendLen = dn - hasSendedLen;
            if (needSendLen > mEndpointOutMaxSize) {
                needSendLen = mEndpointOutMaxSize;
            }
            if (isConnected) {
                int ret = mDeviceConnection.bulkTransfer(mEndpointOut, data, hasSendedLen, needSendLen, timeout);
                if (ret < 0) {
                    UsbHostLog.e(TAG, "bulkTransferOut, err:" + ret);
                    cmdClear();
                    //connection has been closed, or timeout, or error, return immediately
                    return -100;
                } else {
                    hasSendedLen += ret;
                }
            } else {
                UsbHostLog.e(TAG, "bulkTransferOut,connection is closed!");
                return -101;
            }
        }
        UsbHostLog.d(TAG, "bulkTransferOut, has send data len=" + hasSendedLen);
        return hasSendedLen;
    }

    /**
     * Sends a 4-byte status command (id 2, no payload) and expects a 20-byte (0x14) reply whose
     * checksum, seq and id 2 all match; then reads tx_left at offset 12 and rx_left at offset 16,
     * little-endian. Returns 0 on success and -101 at once when closed. Otherwise, after three
     * tries, it returns the code of the first failure: -1 send, -2 reply length, -3 checksum, -4
     * seq, -5 id.
     */
    private int cmdStatus(int timeout) {
        int i, ret, err;
        // 65 bytes leave verify_checksum room for a reply whose length field claims up to 61
        // payload bytes before it returns -2.
        byte[] data = new byte[64 + 1];
        seq = (byte) ((seq + 1) & 0x0f);
        err = 0;
        for (i = 0; i < 3; ++i) {
            data[0] = seq;
            data[1] = 2;
            data[2] = 0;
            data[3] = 0;
            set_checksum(data);

            ret = bulkTransferOut(data, 4, timeout);
            if (ret != 4) {
                UsbHostLog.e(TAG, "get status0 err:" + ret + " seq:" + seq + "\n");
                if (ret == -101) {
                    //connection has been closed
                    return ret;
                }
                if (err == 0) {
                    err = -1;
                }

                cmdClear();
                continue;
            }

            ret = bulkTransferIn(data, 0x14, timeout);
            if (ret != 0x14) {
                UsbHostLog.e(TAG, "get status1 err:" + ret + " seq:" + seq + "\n");
                if (ret == -101) {
                    //connection has been closed
                    return ret;
                }
                if (err == 0) {
                    err = -2;
                }

                cmdClear();
                continue;
            }

            ret = verify_checksum(data);

            if (ret != 0) {
                UsbHostLog.e(TAG, "status verfiy err seq:" + seq + "\n");
                if (err == 0) {
                    err = -3;
                }
                continue;
            }

            if (data[0] != seq) {
                UsbHostLog.e(TAG, "status seq err:" + seq + " " + data[0] + "\n");
                if (err == 0) {
                    err = -4;
                }
                continue;
            }

            if (data[1] != 2) {
                UsbHostLog.e(TAG, "status id err:" + data[1] + "\n");
                if (err == 0) {
                    err = -5;
                }
                continue;
            }

            tx_left = 0;
            rx_left = 0;
            tx_left = intFromByteArray(data, 12, EEndian.LITTLE_ENDIAN);
            rx_left = intFromByteArray(data, 16, EEndian.LITTLE_ENDIAN);
            UsbHostLog.d(TAG, "peer device send buffer size:" + tx_left);
            UsbHostLog.d(TAG, "peer device recv buffer size:" + rx_left);

            return 0;
        }

        return err;
    }

    /**
     * XORs the length bytes and the payload (bytes 2 to dn+3) with the low nibbles of bytes 0 and
     * 1, then stores the checksum's high nibble in byte 0's high nibble and its low nibble in byte
     * 1's high nibble. Byte 1 is ORed, so its high nibble must be clear on entry. Example: seq 3,
     * id 2, length 0: XOR is 0^3^2 = 1, so bytes 0 and 1 become 0x03 and 0x12.
     */
    private void set_checksum(byte[] data) {
        int dn = 0;
        byte checksum = 0;
        dn = (data[2] & 0xff) | ((data[3] << 8) & 0xff00);
        dn += 4;
        for (int i = 2; i < dn; ++i) {
            checksum ^= data[i];
        }
        checksum ^= (data[0] & 0x0f);
        checksum ^= (data[1] & 0x0f);
        data[0] = (byte) ((data[0] & 0x0f) | ((checksum) & 0xf0));
        data[1] = (byte) ((data[1]) | ((checksum << 4) & 0xf0));
    }

    /**
     * Reverses set_checksum: it rebuilds the stored checksum from the two high nibbles, recomputes
     * the XOR over the same range and, on a match, clears those nibbles so callers read seq and id
     * directly. Returns -2 when the length field claims more than the buffer holds and -1 on a
     * mismatch, leaving the bytes unchanged. Example: 0x03, 0x12, 0, 0 give stored 1 and computed
     * 1, leaving 0x03, 0x02.
     */
    private int verify_checksum(byte[] data) {
        byte checksum = 0;
        byte resp_checksum = 0;
        int dn = 0;
        dn = (data[2] & 0xff) | ((data[3] << 8) & 0xff00);
        dn += 4;//number of bytes covered by the checksum
        if (dn > data.length) {
            //buffer length is less than the test length required
            UsbHostLog.e(TAG, "verify_checksum:dn=" + dn + ",buffer len=" + data.length + ",dn > buffer len");
            return -2;
        }
        //high nibble of the checksum is in data[0], low nibble in the high nibble of data[1]
        resp_checksum = (byte) ((data[0] & 0xf0) | ((data[1] >> 4) & 0x0f));

        for (int i = 2; i < dn; ++i) {
            checksum ^= data[i];
        }

        checksum ^= (data[0] & 0x0f);
        checksum ^= (data[1] & 0x0f);
        if (resp_checksum != checksum) {
            return -1;
        }
        data[0] &= 0x0f;
        data[1] &= 0x0f;
        return 0;
    }

    /**
     * Sends a 6-byte read request (id 1, length field 2, payload dn little-endian) and reads the
     * reply into the same buffer, expecting at least 20 bytes. A reply with id 2 means no data and
     * gives 0, and so does a timeout with nothing read; id 1 carries the payload at offset 4 and
     * gives its length. -101 returns at once; otherwise, after three tries, it returns the first
     * failure code: -1 send, -2 receive, -3 checksum, -4 seq, -5 id.
     */
    private int cmdBulkIn(byte[] data, int dn, int timeout) {
        int ret, recv;
        int err = 0;
        seq = (byte) ((seq + 1) & 0x0f);
        for (int i = 0; i < 3; ++i) {
            data[0] = seq;
            data[1] = 1;
            data[2] = 2;
            data[3] = 0;//version placeholder, should be 0
            // The requested length sits in bytes 4 and 5 and is covered by the checksum because
            // the length field says 2.
            data[4] = (byte) (dn & 0xff);
            data[5] = (byte) ((dn >> 8) & 0xff);

            set_checksum(data);

            //send 6 bytes proto cmd
            UsbHostLog.d(TAG, "posvcom-in, send 6 bytes proto cmd");
            ret = bulkTransferOut(data, 6, timeout);
            if (ret != 6) {
                UsbHostLog.e(TAG, "cmdBulkIn0 err:" + ret + " seq:" + seq + "\n");
                if (ret == -101) {
                    //connection has been closed
                    return ret;
                }
                if (err == 0) {
                    err = -1;
                }

                cmdClear();
                continue;
            }

            //receive data sent by peer device
            UsbHostLog.d(TAG, "posvcom-in, recv cmd resp(" + PAX_PROTO_HEADER_SIZE + " bytes head + " + dn + " bytes data)");
            // Example: dn 10 gives 14, which is raised to 20 below; the buffer passed in must hold
            // at least 20 bytes either way, and the 512-byte paxProtoBuffer does.
            int totalLen = PAX_PROTO_HEADER_SIZE + dn;
            if (totalLen < 20) {
                //some devices may send 20 bytes data when no data
                UsbHostLog.d(TAG, "posvcom-in, change exp len=20, dev may resp 20 bytes data when no data");
                totalLen = 20;
            }

            recv = bulkTransferIn(data, totalLen, timeout);
            if (recv < 0) {
                UsbHostLog.e(TAG, ">>cmdBulkIn1 err:" + recv + " seq:" + seq + "\n");
                if (recv == -101) {
                    //connection has been closed
                    return recv;
                }
                if (err == 0) {
                    err = -2;
                }

                cmdClear();
                continue;
            } else if (recv == 0) {
                UsbHostLog.d(TAG, ">>cmdBulkIn1 return 0  seq:" + seq + "\n");
                return 0;
            }

            ret = verify_checksum(data);

            if (ret < 0) {
                UsbHostLog.e(TAG, "cmdBulkIn verify err! seq:" + seq + "\n");
                if (err == 0) {
                    err = -3;
                }
                continue;
            }

            if (data[0] != seq) {
                UsbHostLog.e(TAG, "cmdBulkIn id err:" + data[0] + " seq:" + seq + "\n");
                if (err == 0) {
                    err = -4;
                }

                cmdClear();
                continue;
            }

            if (data[1] == 2) {
                UsbHostLog.d(TAG, "cmdBulkIn:protocol indicate data len = 0,No data");
                return 0;
            } else if (data[1] != 1) {
                UsbHostLog.e(TAG, "cmdBulkIn seq err:" + data[1] + "\n");
                if (err == 0) {
                    err = -5;
                }

                cmdClear();
                continue;
            }

            ret = data[2] & 0xff;
            ret |= ((data[3] << 8) & 0xff00);
            UsbHostLog.d(TAG, "cmdBulkIn:protocol indicate data len:" + ret + " real len:" + (recv - PAX_PROTO_HEADER_SIZE));

            // Example: the header says 100 but 84 bytes arrived, so 80 is returned, the payload
            // count actually stored behind the header.
            if (recv != (PAX_PROTO_HEADER_SIZE + ret)) {
                return (recv - PAX_PROTO_HEADER_SIZE);
            }
            return ret;
        }
        return err;
    }

    /**
     * Reads up to toBeRecvLen bytes in endpoint-sized pieces and stops at the first short piece,
     * since a short packet ends a USB transfer. Returns the count read: 0 when the first piece
     * times out empty, -100 when the first piece fails, and the partial count when a later piece
     * fails. -101 comes only when isConnected is false before a piece. Example: 20 bytes with
     * packet size 64 is one piece.
     */
    private synchronized int bulkTransferIn(byte[] data, int toBeRecvLen, int timeout) {
        UsbHostLog.d(TAG, "bulkTransferIn, expLen = " + toBeRecvLen + " mEndpointInMaxSize=" + mEndpointInMaxSize);
        int hasRecvedLen = 0;

        //split recv data to packet size mEndpointInMaxSize
        int needRecvLen = 0;

        while (hasRecvedLen < toBeRecvLen) {
            needRecvLen = toBeRecvLen - hasRecvedLen;
            if (needRecvLen >= mEndpointInMaxSize) {
                needRecvLen = mEndpointInMaxSize;
            }
            int ret = -1;
            if (isConnected) {
                ret = mDeviceConnection.bulkTransfer(mEndpointIn, data, hasRecvedLen, needRecvLen, timeout);
            } else {
                UsbHostLog.e(TAG, "bulkTransferIn,connection is closed!");
                return -101;
            }

            if (ret <= 0) {
                UsbHostLog.d(TAG, "bulkTransferIn, ret = " + ret);
                if (hasRecvedLen <= 0) {
                    if (ret == 0) {
                        //just timeout with none data recved, return 0
                        return 0;
                    } else {
                        //connection has been closed, or timeout, or error
                        return -100;
                    }
                } else {
                    //timeout, but hasRecvedLen > 0, return immediately
                    UsbHostLog.w(TAG, "#bulkTransferIn, hasRecvedLen=" + hasRecvedLen);
                    break;
                }
            } else {
                hasRecvedLen += ret;
                if (ret < needRecvLen) {
                    UsbHostLog.w(TAG, "bulkTransferIn, recved data < toBeRecvLen, break");
                    break;
                }
            }
        }
        UsbHostLog.d(TAG, "bulkTransferIn, hasRecvedLen=" + hasRecvedLen);
        return hasRecvedLen;
    }

    /**
     * Returns 0 when permission is already held or is granted, and -1 when it is denied or no
     * answer comes within timeout. The receiver for ACTION_USB_PERMISSION is registered only
     * around the wait and unregistered afterwards, so an answer that comes later does not reach
     * it.
     */
    private int requestPermission(UsbDevice usbDevice, int timeout) {
        UsbHostLog.d(TAG, ">>try request permission");

        gRet = -1;                                 /*reset current request permission result*/
        mUsbSynchronizer = new UsbSynchronizer();

        if (!mUsbManager.hasPermission(usbDevice)) {
            UsbHostLog.w(TAG, "No permission, request permission");

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UsbHostLog.d(TAG, "mUsbPermissionActionReceiver\n");
                    if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                        synchronized (this) {
                            UsbDevice currentUsbdevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            Boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                            // A grant counts only when the intent also carries the device; a grant
                            // without it leaves gRet at -1.
                            if (permission) {
                                if (currentUsbdevice != null) {
                                    UsbHostLog.d(TAG, "USB EXTRA_PERMISSION_GRANTED");
                                    gRet = 0;
                                }
                            } else {
                                UsbHostLog.d(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
                                gRet = -1;
                            }

                        }

                        // Signalled for grant and denial alike, so the wait ends as soon as the
                        // dialog is answered.
                        mUsbSynchronizer.setResultKnown();
                    }
                }
            };


            context.registerReceiver(permissionReceiver, filter);
            PendingIntent mPermissionIntent;
            // From API 31 the PendingIntent must be mutable, so the system can add the device and
            // grant extras to it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
            }else{
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            }
            mUsbManager.requestPermission(usbDevice, mPermissionIntent);

            UsbHostLog.d(TAG, "wait permission start....");
            mUsbSynchronizer.setResultUnKnown();
            try {
                mUsbSynchronizer.waitForResult(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            context.unregisterReceiver(permissionReceiver);

            UsbHostLog.d(TAG, "request permission end");
        } else {
            gRet = 0;
            UsbHostLog.d(TAG, "Has permission");
        }
        return gRet;
    }

    /**
     * Scans the interfaces in order, skips any without endpoints, and looks for an exact class,
     * subclass and protocol match. Without daemon mode the first match is returned; in daemon mode
     * the scan goes on and the last match wins. Example: matches at indexes 1 and 3 give 1
     * normally and 3 in daemon mode. Returns null when nothing matches.
     */
    private UsbInterface findPaxSpecilInterface(UsbDevice usbDevice, int interfaceClass, int interfaceSubclass, int interfaceProtocol,boolean isDaemonMode) {
        UsbHostLog.d(TAG, "try find specilInterface");
        UsbHostLog.d(TAG, "isDaemonMode:" + isDaemonMode);
        //find interface
        UsbInterface intf = null;
        int count = usbDevice.getInterfaceCount();
        UsbHostLog.d(TAG, "findInterface-count : " + count);
        for (int i = 0; i < count; ++i) {
            UsbInterface tmpIntf = usbDevice.getInterface(i);
            UsbHostLog.d(TAG, "current interface " + i + ":" + tmpIntf);

            if (tmpIntf.getEndpointCount() <= 0) {
                continue;        //interface must has a endpoint
            }
            if ((tmpIntf.getInterfaceClass() == interfaceClass)) {
                if ((tmpIntf.getInterfaceSubclass() == interfaceSubclass)) {
                    if (tmpIntf.getInterfaceProtocol() == interfaceProtocol) {
                        UsbHostLog.d(TAG, "has found sepcial interface " +
                                "<interfaceClass=" + interfaceClass +
                                " interfaceSubclass=" + interfaceSubclass +
                                " interfaceProtocol=" + interfaceProtocol +
                                " interface id=" + tmpIntf.getId());
                        intf = tmpIntf;

                        if(isDaemonMode == false) {
                            break;        //find one interface which matched already
                        }
                    }
                }
            }
        }
        if (null == intf) {
            UsbHostLog.e(TAG, "Not found sepcial interface" + " <interfaceClass=" + interfaceClass + " interfaceSubclass=" + interfaceSubclass + " interfaceProtocol=" + interfaceProtocol);
            return null;
        }
        return intf;
    }

    /**
     * Closes any earlier connection first, then opens mDevice and claims mInterfaceTemp, first
     * without force and then with force, which detaches a kernel driver. mDeviceConnection and
     * mInterface are set only on success; on failure the new connection is closed and
     * mDeviceConnection stays null.
     */
    private boolean claimInterface() {
        if (null != mDeviceConnection) {
            if (null != mInterface) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
                UsbHostLog.d(TAG, "release intf\n");
            }
            mDeviceConnection.close();
            mDeviceConnection = null;
            UsbHostLog.d(TAG, "close device");
        }


        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);
        if (connection != null) {
            boolean Result = false;
            Result = connection.claimInterface(mInterfaceTemp, false);

            if (Result) {
                UsbHostLog.d(TAG, "claim interface-false succeeded");
                mDeviceConnection = connection;
                mInterface = mInterfaceTemp;
                return true;
            } else {
                UsbHostLog.e(TAG, "claim interface-false failed, try claim interface-true");
                Result = connection.claimInterface(mInterfaceTemp, true);
                if (Result) {
                    UsbHostLog.d(TAG, "claim interface-true succeeded");
                    mDeviceConnection = connection;
                    mInterface = mInterfaceTemp;
                    return true;
                } else {
                    UsbHostLog.e(TAG, "claim interface-true failed");
                    connection.close();
                    return false;
                }
            }

        } else {
            UsbHostLog.e(TAG, "open usb device failed");
            return false;
        }
    }

    /**
     * The first endpoint of type mEndPointXferType with OUT direction fills the out slot; the
     * first other matching endpoint fills the in slot. Each slot records its max packet size. The
     * scan stops once both slots are set and at least two endpoints were seen. Success needs only
     * one slot, and the other stays null for send or recv to reject.
     */
    private boolean findEndpoints() {
        UsbHostLog.d(TAG, "try findEndpoints");
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        UsbEndpoint tmpEp;
        UsbHostLog.d(TAG, "endpoint count = " + mInterface.getEndpointCount());
        for (int i = 0; i < mInterface.getEndpointCount(); ++i) {
            tmpEp = mInterface.getEndpoint(i);
            if ((epOut != null) && (epIn != null) && (i >= 2)) {
                break;
            }

            UsbHostLog.d(TAG, "############" + i + "###########");
            UsbHostLog.d(TAG, "" + tmpEp);
            //endpoint type
            if (tmpEp.getType() == mEndPointXferType) {
                if ((epOut == null) && (tmpEp.getDirection() == UsbConstants.USB_DIR_OUT)) {
                    //usb host send
                    UsbHostLog.d(TAG, "find Out endpoints success : " + tmpEp.getAddress());
                    mEndpointOutMaxSize = tmpEp.getMaxPacketSize();
                    UsbHostLog.d(TAG, "Out endpoint MaxPacketSize = " + mEndpointOutMaxSize);
                    epOut = tmpEp;
                } else if (epIn == null) {
                    //usb host received
                    UsbHostLog.d(TAG, "find In endpoints success : " + tmpEp.getAddress());
                    mEndpointInMaxSize = tmpEp.getMaxPacketSize();
                    UsbHostLog.d(TAG, "In endpoint MaxPacketSize = " + mEndpointInMaxSize);
                    epIn = tmpEp;
                }
            }
        }
        if ((epOut == null) && (epIn == null)) {
            UsbHostLog.e(TAG, "epOut & epIn Not found");
            return false;
        } else {
            if (((epOut != null) && (mEndpointOutMaxSize == -1)) || ((epIn != null) && (mEndpointInMaxSize == -1))) {
                UsbHostLog.e(TAG, "epOut or epIn max size Not found");
                return false;
            } else {
                mEndpointOut = epOut;
                mEndpointIn = epIn;
                return true;
            }
        }
    }

    /**
     * Reads a zero-length bulk packet with a 5 ms timeout; the result is only logged.
     */
    private void processZeroLenPacket() {
        UsbHostLog.w(TAG, "@@@processZeroLenPack-need recv the zero-length packet");
        byte[] recvLenData = new byte[0];
        int size;
        size = mDeviceConnection.bulkTransfer(mEndpointIn, recvLenData, 0, 5);
        UsbHostLog.w(TAG, "@@@processZeroLenPack-ret=" + size);
    }

    /**
     * Builds an int from four bytes at startIndex, masking each byte to stop sign extension.
     * Example, little-endian: 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000. Throws
     * IllegalArgumentException on a null buffer or mode; the caller must keep startIndex + 3
     * inside the array.
     */
    private int intFromByteArray(byte[] bytes, int startIndex, EEndian mode) throws IllegalArgumentException {
        if ((bytes == null) || (mode == null)) { //Check the input parameters
            UsbHostLog.e(TAG, "intFromByteArray input arg is null");
            throw new IllegalArgumentException("intFromByteArray input arg is null");
        }

        int value;
        if (mode == EEndian.BIG_ENDIAN) {
            value = (((bytes[startIndex + 0] << 24) & 0xff000000)
                    | ((bytes[startIndex + 1] << 16) & 0xff0000)
                    | ((bytes[startIndex + 2] << 8) & 0xff00)
                    | ((bytes[startIndex + 3] << 0) & 0xff));
        } else {
            value = (((bytes[startIndex + 3] << 24) & 0xff000000)
                    | ((bytes[startIndex + 2] << 16) & 0xff0000)
                    | ((bytes[startIndex + 1] << 8) & 0xff00)
                    | ((bytes[startIndex + 0] << 0) & 0xff));
        }
        return value;

    }

    /**
     * bRequest value of the vendor control request that connect sends to the traditional vendor
     * types.
     */
    private static final int USBRQ_SET_TRANSFER_PROTOCOL = 0x01;

    private int cmdClear() {
        return 0;
    }

}
