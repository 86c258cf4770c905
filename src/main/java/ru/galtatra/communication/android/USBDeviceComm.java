/*
 * Talks to a USB device over a bulk IN/OUT endpoint pair on an interface of class CDC Data with
 * subclass and protocol 0. The constructor asks for USB permission if it is missing. open() then
 * opens the device, picks the endpoints, claims the interface, drains stale input and creates the
 * InternalBufferManager that read() goes through. write() sends straight to the OUT endpoint in
 * packet-sized chunks. Reads pass through the manager, which keeps one received packet and hands
 * it out across calls.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.Utils;

/**
 * Соединение с USB-устройством через bulk-эндпоинты (Verifone UART, CDC)
 */

public class USBDeviceComm extends USBCommunication {
	/**
	 * Created by open() only after the interface is claimed; until then read() returns 0.
	 */
	private InternalBufferManager mBuffer;
	/**
	 * Holds the last packet from the IN endpoint: mReadFrom is the next unread index and
	 * mRemainingBytesToRead the unread count, so a packet larger than the caller's buffer is
	 * handed out over several reads.
	 */
	private class InternalBufferManager {
		private byte[] mUSBBuffer = null;
		private int mReadFrom = 0;
		private int mRemainingBytesToRead = 0;
		
		InternalBufferManager(int bufferSize){
			mUSBBuffer = new byte[bufferSize];
		}

		/**
		 * Fills buffer from leftover bytes, then by bulk reads with a 100 ms timeout, until it is
		 * full or a transfer yields nothing (error TIMEOUT), returning the bytes copied, or -1 if
		 * the transfer throws. E.g. a 10-byte buffer with 4 bytes left over and an 8-byte next
		 * packet: 4 copied, then 6, and 2 stay for the next call.
		 */
		public int read(byte[] buffer) {
			int alreadyRead = 0;
			do {
				alreadyRead += readBytesFromBuffer(buffer, alreadyRead);
				if(alreadyRead >= buffer.length){
					break;
				}else{
					try{
						int requestSize = Math.min(mUSBBuffer.length, mInEndpoint.getMaxPacketSize());
						byte[] tmpBuff = new byte[requestSize];
						int iActualLen = mUSBConnection.bulkTransfer(mInEndpoint, tmpBuff, requestSize, 100);
						if (iActualLen > 0) {
							// This branch is reached only once leftover bytes are used up, so the
							// read index goes back to 0 before the new packet is stored.
							flush();
							System.arraycopy(tmpBuff, 0, mUSBBuffer, 0, requestSize);
							mRemainingBytesToRead = iActualLen;
							logger.d("read", tmpBuff, iActualLen);
						} else {
							error = IDevice.ErrorNetwork.TIMEOUT;
							break;
						}
					}catch (Exception e) {
						error = IDevice.ErrorNetwork.ERR_READ;
						return -1;
					}
				}	
			} while (true);
			return alreadyRead;
		}


		private int readBytesFromBuffer(byte[] buffer, int alreadyRead) {
			// Copies the smaller of the room left in buffer and the unread count; with nothing
			// unread it copies 0.
			int howMuchToCopy = (buffer.length - alreadyRead) > mRemainingBytesToRead ? mRemainingBytesToRead : (buffer.length - alreadyRead);
			System.arraycopy(mUSBBuffer, mReadFrom, buffer, alreadyRead, howMuchToCopy);
			mReadFrom += howMuchToCopy;
			mRemainingBytesToRead -= howMuchToCopy;
			return howMuchToCopy;
		}
		
		private void flush(){
			Arrays.fill(mUSBBuffer, (byte) 0);
			mReadFrom = 0;
			mRemainingBytesToRead = 0;
		}
	}
	/**
	 * Construct an instance of USBDeviceComm.
	 * 
	 * @param name full name module
	 * @param context of Android Application
	 * @param device connection device
	 */
	public USBDeviceComm(String name, Context context, UsbDevice device) {
		super(context, name);
		mDeviceType = IDevice.DeviceType.USBTYPE;
		
		mUsbDevice = device;
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		
		try{ 
			// requestPermission does not wait for the user's answer, so open() checks
			// hasPermission again and fails until permission is granted; any exception here is
			// only logged.
			if (!mUsbManager.hasPermission(mUsbDevice)) {
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
				logger.i("USBVerifone:  Request permission for USB device");
				mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
			}
		}catch(Exception e){
			logger.d(getName() + e.getMessage());
		}
		logger.d(logName + "Create");
	}

	/**
	 * Открытие соединения с устройством
	 * @return true - открыт
	 */
	@Override
	public synchronized boolean open() {
		logger.d(logName + "open");
		boolean permissionGranted = mUsbManager.hasPermission(mUsbDevice);
		logger.d(logName + "hasPermission = " + permissionGranted);
		// Stays ERR_OPEN unless the success path or the already-open branch sets OK.
		error = IDevice.ErrorNetwork.ERR_OPEN;
		if(!isInit()){
			error = IDevice.ErrorNetwork.NO_INIT;
		}else if(permissionGranted && !isOpen()){
			mUSBConnection = mUsbManager.openDevice(mUsbDevice);
			if (mUSBConnection != null) {
				int countread = 0;
				for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++){
					UsbInterface mUsbInterface = mUsbDevice.getInterface(i);
					if (mUsbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
						continue;
					}
					if ((mUsbInterface.getInterfaceSubclass() != 0) || (mUsbInterface.getInterfaceProtocol() != 0)) {
						continue;
					}

					for (int j = 0; j < mUsbInterface.getEndpointCount(); j++) {
						UsbEndpoint mUsbEndpoint = mUsbInterface.getEndpoint(j);
						if (mUsbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
							continue;
						}
						// Keeps the first bulk OUT and the first bulk IN endpoint; mInterface
						// becomes the first qualifying interface that has any bulk endpoint.
						if ((null == mOutEndpoint) && (mUsbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)) {
							mOutEndpoint = mUsbEndpoint;
						} else if (null == mInEndpoint && mUsbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
							mInEndpoint = mUsbEndpoint;
						}

						if (null == mInterface) {
							mInterface = mUsbInterface;
						}
					}
					if (mOutEndpoint != null && mInEndpoint != null) {
						break;
					}
				}
				if (mOutEndpoint != null && mInEndpoint != null) {
					if(mUSBConnection.claimInterface(mInterface, true)){
						logger.d(logName + "getMaxPacketSize = " + mInEndpoint.getMaxPacketSize());
						mBuffer = new InternalBufferManager(mInEndpoint.getMaxPacketSize());
						byte[] tmpBuff = new byte[1];
						// Drains data the device queued before this open, one byte at a time,
						// until a read times out (0) or fails (-1), so later reads see only new
						// data.
						while(read(tmpBuff) > 0){
							countread++;
						}
						logger.d(logName + "!!!! open read  " + countread);
						open.set(true);
						error = IDevice.ErrorNetwork.OK;
						createBroadcastReceiver();
					}else{
						// Claim failed: the connection and every found endpoint are dropped,
						// leaving the object unopened.
						mUSBConnection.releaseInterface(mInterface);
						mUSBConnection.close();
						mUSBConnection = null;
						mInEndpoint = null;
						mOutEndpoint = null;
						mInterface = null;
					}
				}else{
					// No CDC Data interface with a bulk IN/OUT pair: the connection and any
					// endpoint found are dropped, so a later open() starts again.
					close();
				}
			}else{
				logger.d("mUsbManager.openDevice(mUsbDevice) is null");
			}
		}else if(!permissionGranted){
			// Without permission error stays ERR_OPEN and addErrDescription tells the caller to
			// request it.
			close();
			logger.d(logName + "sets open " + open);
			addErrDescription = "Request permission for USB device";
		} else if(isOpen()){
			logger.d(logName + "already open");
			error = IDevice.ErrorNetwork.OK;
		}
		if(error != IDevice.ErrorNetwork.OK){
			logger.d(logName + "open error " + error);
		}
		return isOpen();
	}

	/**
	 * Закрытие соединения с устройством
	 * @return true - закрыт
	 */
	@Override
	public synchronized boolean close() {
		logger.d(logName + "close");
		super.close();
		// The fields are cleared and open reset only if the connection closes without a
		// RuntimeException; otherwise error becomes ERR_CLOSE.
		if(mUSBConnection != null){
			try{
				mUSBConnection.close();
				mUSBConnection = null;
				mInterface = null;
				mOutEndpoint = null;
				mInEndpoint = null;
				open.set(false);
			}catch(RuntimeException e){
				error = IDevice.ErrorNetwork.ERR_CLOSE;
				addErrDescription = e.getMessage();
				logger.d(logName + "addErrDescription");
			}
		}
		return !isOpen();
	}

	/**
	 * Пишет данные в соединение.
	 * @param buffer данные для отправки в устройство
	 * @return количество отправленных байтов, отрицательное значение - ошибка
	 */
	@Override
	public int write(byte[] buffer){
		// Sends in chunks of at most the OUT max packet size with a 50 ms timeout each; 150 bytes
		// at 64 go as 64, 64, 22. Returns buffer.length on success, 0 for null or empty input, on
		// a negative transfer the bytes sent before it (or that negative value if none), and -1 on
		// an exception.
		int iOffset = 0;
		int iActualLen = 0;
		
		if(buffer != null && buffer.length > 0){
			try {
				int max_packet_size = mOutEndpoint.getMaxPacketSize();
				while (iOffset < buffer.length) {
					int len = Math.min(buffer.length - iOffset, max_packet_size);
					byte[] tmpBuff = new byte[len];
					System.arraycopy(buffer, iOffset, tmpBuff, 0, len);
					
					iActualLen = mUSBConnection.bulkTransfer(mOutEndpoint, tmpBuff, len, 50);
					// zero is treated as the whole packet being sent
					if (iActualLen == 0) {
						iActualLen = len;
					}
					logger.d("written (" + iActualLen + ") " + Utils.byteToHexString(tmpBuff));
				    if (iActualLen < 0) {
						error = IDevice.ErrorNetwork.ERR_WRITE;
						return iOffset == 0 ? iActualLen : iOffset;
					}
					iOffset += iActualLen;
				}
			} catch (Exception ex) {
				logger.e(logName + " Exception = " +ex.getMessage(), ex);
				iOffset = -1;
				error = IDevice.ErrorNetwork.ERR_WRITE;
			}
		}
		return iOffset;
	}
	
	/**
	 * Читает данные из соединения.
	 * @param buffer куда читать данные
	 * @return количество прочитанных байтов, -1 - ошибка
	 */
	@Override
	public int read(byte[] buffer){
		int iActualLen = 0;

		if(buffer != null && buffer.length > 0){
			// With no manager yet, because open() never reached that point, the result stays 0.
			InternalBufferManager buffManager = mBuffer;
			if(buffManager != null){
				iActualLen = buffManager.read(buffer);
			}
		}
		return iActualLen;
	}
}
