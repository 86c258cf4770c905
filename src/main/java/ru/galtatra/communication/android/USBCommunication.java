/*
 * Shared base for USB links: subclasses supply open(), read() and write() and fill in the USB
 * manager, device, interface, endpoints and connection fields. Optionally, a subclass calls
 * createBroadcastReceiver() to register for attach and detach broadcasts. When the watched device
 * is detached, the receiver marks it not live, runs close() and sets the closed flag, which
 * isClosed() and checkDevice() then report. The init, open, closed and live flags are atomic so
 * that they can be read from the broadcast thread, and init(), close(), getName() and
 * getErrorDescription() are synchronized.
 */
package ru.galtatra.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public abstract class USBCommunication implements IDevice{
	protected static Log logger = Log.getInstance();
	protected static int MAX_BULK_READ_SIZE = 64;
	protected ErrorNetwork error = ErrorNetwork.NO_INIT;
	protected String addErrDescription = "";
	protected AtomicBoolean init = new AtomicBoolean(false);
	protected AtomicBoolean open = new AtomicBoolean(false);
	/**
	 * Set only by the detach handler below, never cleared in this class.
	 */
	protected AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Becomes true when the receiver is registered and false when the watched device is detached.
	 */
	protected AtomicBoolean deviceIsLive = new AtomicBoolean(false);
	protected UsbManager mUsbManager = null;
	protected UsbDevice mUsbDevice = null;
	protected Context mContext = null;
	protected UsbEndpoint mOutEndpoint = null;
	protected UsbEndpoint mInEndpoint = null;
	protected UsbDeviceConnection mUSBConnection = null;
	protected UsbInterface mInterface = null;
	protected int connectTimeOut = 30;
	protected int receiveTimeOut = 30;
	protected final String logName;
	protected IDevice.DeviceType mDeviceType;
	
	
	private  BroadcastReceiver br;
	
	public USBCommunication(Context aContext, String aLogName) {
		super();
		logName = aLogName;
		mContext = aContext; 
	}
	
	/**
	 * Needs a non-null mContext. A detach event is compared with mUsbDevice at the time it
	 * arrives, using equals().
	 */
	protected void createBroadcastReceiver() {
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action =  intent.getAction();
					UsbDevice aDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (aDevice != null) {
						if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
							 
						} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
							if (aDevice.equals(mUsbDevice)) {
								// извещение об отключении устройства
								logger.d("Communication received Intent with action: " + action);
								deviceIsLive.set(false);
								// Calls the subclass's close() override when there is one, and
								// closed is set only after it returns.
								close();
								closed.set(true);
							}
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(br, filter);
		deviceIsLive.set(true);
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	
	@Override
	public synchronized boolean init(IParameters parameters) {
		logger.d(logName + "init");
		if (!init.get()) {
			init.set(true);
			error = ErrorNetwork.OK;
		}
		return init.get();
	}

	@Override
	public boolean isInit() {
		logger.v(logName + " isInit ");
		return init.get();
	}
	
	@Override
	public boolean isOpen() {
		logger.v(logName + " isOpen ");
		return open.get();
	}

	@Override
	public abstract boolean open();
	
	@Override
	public abstract int read(byte data[]);
	
	@Override
	public abstract int write(byte data[]);
	
	@Override
	public synchronized boolean close() {
		logger.v(logName + " sub close");
		if (br != null && mContext != null) {
			mContext.unregisterReceiver(br);
			br = null;
		}	
		return true;
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public synchronized String getName() {
		return "USBCommunication base class";
	}

	@Override
	public synchronized String getErrorDescription() {
		return addErrDescription;
	}

	@Override
	public boolean checkDevice() {
		try {
			Thread.sleep(100);
			if (deviceIsLive.get()) {
				return true;
			}
		} catch (InterruptedException e) {
		}
		return false;
	}
}
