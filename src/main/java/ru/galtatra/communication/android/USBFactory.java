/*
 * Chooses the USB connection class for a device by vendor and product ID. It builds USBDeviceComm
 * for verifoneVID products, for PAX_D230_CDC, for paxAndroidVID products outside the 0x0xxx and
 * 0x1xxx ranges, and for unknown devices. It builds USBPax for the other PaxPID products and other
 * paxAndroidVID products. A given device is classified on its own; with null the attached devices
 * are scanned and the first match wins, with a generic fallback. With null and no attached device
 * the result is null.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Iterator;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.logging.Log;

/**
 * Producer channels, depending by the connection device (PAX VeriFone ...)
 * 
 */
public class USBFactory {
	private static Log logger = Log.getInstance();
	/** Value of VID adapters PAX*/
	private final static int  paxVID = 0x1234;
	private final static int  paxVIDExt = 0x327;
	private final static int  paxAndroidVID = 0x2FB8;
	/** Value of VID adapters VeriFone*/
	private final static int  verifoneVID = 0x11ca;
	

	private USBFactory() {}
	
	public static IDevice getCommunication(Context context, UsbDevice usbDevice) {
		USBCommunication usbCommunication = null;
		if (usbDevice == null) {
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			logger.d("count USB device = " + usbManager.getDeviceList().size());
			Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
			while (it.hasNext()) {
				UsbDevice mDevice = it.next();
				logger.v(mDevice.toString());
				// For a verifoneVID match permission is requested if missing and the device is
				// test-opened; a null connection skips it and the scan goes on, otherwise the
				// probe connection is closed at once and this device is chosen.
				if (verifoneVID == mDevice.getVendorId() && VerifonePID.contains(mDevice.getProductId())) {
					if (!usbManager.hasPermission(mDevice)) {
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
						logger.i("USBFactory:  Request permission for USB device");
						usbManager.requestPermission(mDevice, mPermissionIntent);
					}
					UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(mDevice);
					if (usbDeviceConnection == null) {
						logger.d("usbDeviceConnection = null");
						continue;
					} else {
						usbDeviceConnection.close();
					}
					usbCommunication = new USBDeviceComm("USB Verifone ", context, mDevice);
					logger.d("Find USB VeriFone adapter " + mDevice.getVendorId() + " " + mDevice.getProductId());
					break;
				} else if ((paxVID == mDevice.getVendorId() || paxVIDExt == mDevice.getVendorId()) && PaxPID.contains(mDevice.getProductId())) {
					usbCommunication = new USBPax(context, mDevice);
					logger.d("Find USB PAX adapter " + mDevice.getVendorId() + " " + mDevice.getProductId());
					break;
				}else if(paxAndroidVID == mDevice.getVendorId()){
					// The top four product ID bits decide: 0x1102 & 0xF000 = 0x1000 and equals
					// PAX_D230_CDC, so USBDeviceComm; 0x0101 gives 0, so USBPax; 0x21A6 gives
					// 0x2000, so USBDeviceComm.
					if(((mDevice.getProductId() & 0xF000)  == 0) || ((mDevice.getProductId() & 0xF000)  == 0x1000)){
						if(PaxPID.PAX_D230_CDC.getValue() == mDevice.getProductId()){
							usbCommunication = new USBDeviceComm("USB PAX D230 CDC ", context, mDevice);
							logger.d("Find USB PAX D230 CDC adapter " + mDevice.getVendorId() + " " + mDevice.getProductId());
						}else{
							usbCommunication = new USBPax(context, mDevice);
							logger.d("Find USB PAX adapter " + mDevice.getVendorId() + " " + mDevice.getProductId());
						}
					}else{
						usbCommunication = new USBDeviceComm("USB PAX Android ", context, mDevice);
						logger.d("Find USB PAX Android adapter " + mDevice.getVendorId() + " " + mDevice.getProductId());
					}
					break;
				} else {
					// An unknown device becomes a CDC connection here only when it is the sole
					// attached device; continue then ends the loop, as no device is left.
					if (usbManager.getDeviceList().size() == 1) {
						logger.d("Unknown device. Create CDC connection");
						usbCommunication = new USBDeviceComm("USB Device ", context, mDevice);
						continue;
					}
					logger.d("Unknown device.");
				}
			}

			// Nothing matched, or every verifoneVID match failed to open: the first device in the
			// map's iteration order becomes a generic CDC connection.
			if(usbCommunication == null && usbManager.getDeviceList().size() > 0){
				it = usbManager.getDeviceList().values().iterator();
				while (it.hasNext()) {
					UsbDevice mDevice = it.next();
					logger.d("Unknown device. Create CDC connection");
					usbCommunication = new USBDeviceComm("USB Device ", context, mDevice);
					break;
				}
			}
		} else {
			// A given device goes through the same checks without permission requests or test
			// opens, and anything unmatched becomes a generic CDC connection.
			int pid = usbDevice.getProductId();
			int vid = usbDevice.getVendorId();
			if (verifoneVID == vid && VerifonePID.contains(pid)) {
				logger.d("checking USB VeriFone adapter " + vid + " " + pid);
				usbCommunication = new USBDeviceComm("USB Verifone ", context, usbDevice);
			} else if ((paxVID == vid || paxVIDExt == vid)  &&  PaxPID.contains(pid)) {
				logger.d("Find USB PAX adapter " + vid + " " + pid);
				usbCommunication = new USBPax(context, usbDevice);
			} else if(paxAndroidVID == vid){
				if(((pid & 0xF000)  == 0) || ((pid & 0xF000)  == 0x1000)){
					if(PaxPID.PAX_D230_CDC.getValue() == pid){
						logger.d("Find USB PAX D230 CDC adapter " + vid + " " + pid);
						usbCommunication = new USBDeviceComm("USB PAX Android ", context, usbDevice);
					}else{
						logger.d("Find USB PAX adapter " + vid + " " + pid);
						usbCommunication = new USBPax(context, usbDevice);
					}
				}else{
					logger.d("Find USB PAX Android adapter " + vid + " " + pid);
					usbCommunication = new USBDeviceComm("USB PAX Android ", context, usbDevice);
				}
			} else {
				
				//try to use usualCDC
				logger.d("Unknown device. Create CDC connection");
				usbCommunication = new USBDeviceComm("USB Device ", context, usbDevice);
			}
		}
		logger.d("communication = " + usbCommunication);
		return usbCommunication;
	}
	
	/** Polymorfic Type Terminal*/
	private enum TerminalType {
		TYPE_UNKNOWN,
		TYPE_PAX,
		TYPE_PAX_ANDROID,
		TYPE_VERIFONE
	}
	
	/** Enum PAX PID adapters*/
	private enum PaxPID {
		PAX_TRADITIONAL_1(0x0101),
		PAX_TRADITIONAL_2(0x0102),
		PAX_TRADITIONAL_3(0x0103),
		PAX_TRADITIONAL_4(0x0104),
		PAX_TRADITIONAL_5(0x0105),
		PAX_TRADITIONAL_6(0x0106),
		PAX_TRADITIONAL_7(0x0107),
		PAX_TRADITIONAL_8(0x0108),
		PAX_TRADITIONAL_9(0x0109),
		PAX_TRADITIONAL_EXT_1(0x920B),
		PAX_TRADITIONAL_EXT_2(0x920D),
		PAX_TRADITIONAL_EXT_3(0x920F),
		PAX_D230(0x1101),
		PAX_D230_CDC(0x1102),
		ALL_PAX_ANDROID(0x21A6);
		
		private final int value;
		
		private PaxPID(int value) {
			this.value = value;
		}
		
		public static boolean contains(int pid){
			for(PaxPID value : PaxPID.values()){
				if(value.getValue() == pid) {
					return true;
				}
			}
			return false;
		}
		
		public int getValue() {
			return this.value;
		}
	}

	/** Enum VeriFone PID adapters*/
	private enum VerifonePID {
		VxUART_680(0x0217),
		VxUART_520(0x0218),
		VxUART_820(0x0219),
		VxUART_805(0x0220),
		VxUART_825(0x0221),
		VxUART_52G(0x0222),
		VxUART_68C(0x0223),
		VxUART_68B(0x0225),
		VxUART_68W(0x0226),
		VxUART_52S(0x0227),
		VxUART_820D(0x0228),
		VxUART_805D(0x0229),
		VxUART_675(0x022a),
		VxUART_68G(0x022b),
		VxUART_67G(0x022c),
		VxUART_6903G(0x022d),
		VxUART_685(0x022e),
		VxUART_V200t_Composite(0xAAAA),
		VxUART_V200t_Serial(0x0300);
		
		private final int value;
		
		private VerifonePID(int value) {
			this.value = value;
		}
		
		/**
		 * Linear search over every constant for an equal product ID.
		 */
		public static boolean contains(int pid){
			for(VerifonePID value : VerifonePID.values()){
				if(value.getValue() == pid) {
					return true;
				}
			}
			return false;
		}
		
		public int getValue() {
			return this.value;
		}
	}
}
