package ru.galtatra.communication.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import ru.galtatra.communication.IDevice;

/**
 * Соединение с устройством PAX по USB через библиотеку PAX GL Comm.
 */
public class USBPax extends USBCommunication {
	private IComm device = null;
	/**
	 * Builds the PAX GL USB host and sets mUsbManager, which open() needs. Nothing is built if the
	 * context or the device is null.
	 */
	private void getDevice(){
		if(mContext != null && mUsbDevice != null){
			mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
			ICommUsbHost tmp = PaxGLComm.getInstance(mContext).createUsbHost();
			tmp.setUsbDevice(mUsbDevice, null, 0);
			device = tmp;
			logger.d(logName + "Create USB " + device);
		}
	}
	/**
	 * Construct an instance of USBPax.
	 * @param context of Android Application
	 * @param device device connection 
	 */
	public USBPax(Context context, UsbDevice device) {
		super(context, "USB Pax ");
		mDeviceType = IDevice.DeviceType.USBTYPE;
		mUsbDevice = device;
		getDevice();
    }
	
	/**
	 * Открытие соединения с устройством
	 * @return true - открыт
	 */
	@Override
	public synchronized boolean open() {
		logger.d(logName + "open");
		if(device == null){
			// close() sets device to null, so a reopen builds a new host here.
			getDevice();
		}
		error = IDevice.ErrorNetwork.ERR_OPEN;
		if(!isInit()){
			error = IDevice.ErrorNetwork.NO_INIT;
		}else if(isOpen()){
			logger.d(logName + "already open");
			error = IDevice.ErrorNetwork.OK;
		}else{
			boolean permissionGranted = mUsbManager.hasPermission(mUsbDevice);
			logger.d("hasPermission = " + permissionGranted);
			if(permissionGranted && !isOpen() && device != null){
				try{
					// Short timeouts let the drain loop below end quickly once no data is pending.
					device.setRecvTimeout(100);
					device.setSendTimeout(100);
					device.connect();
					byte[] tmpBuff = new byte[1];
					int countread = 0;
					// Discards leftover data one byte at a time before the connection is marked
					// open.
					while(read(tmpBuff) > 0){
						countread++;
					}
					logger.d(logName + "!!!! open read  " + countread);
					open.set(true);
					error = IDevice.ErrorNetwork.OK;
					createBroadcastReceiver();
				}catch(CommException ce){
					logger.e(ce.getMessage());
				}
			}else{
				if(!permissionGranted){
					close();
					addErrDescription = "Request permission for USB device";
					logger.d(logName + "sets open " + open);
				}
			}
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
		if(device != null){
			try{
				device.disconnect();
			}catch(CommException ce){
				error = IDevice.ErrorNetwork.ERR_CLOSE;
				addErrDescription = ce.getMessage();
				logger.d(logName + addErrDescription);
			}finally{
				// Cleared even if disconnect throws, so the next open() starts with a fresh host.
				device = null;
				mInterface = null;
				mOutEndpoint = null;
				mInEndpoint = null;
				open.set(false);
			}
		}
		return !isOpen();
	}

	/**
	 * Пишет данные в соединение.
	 * @param buffer данные для отправки в устройство
	 * @return количество отправленных байтов, -1 - ошибка
	 */
	@Override
	public int write(byte[] buffer) {
		int numBytes = 0;
		// close() may clear the field at any time; a closed or never built host is a write error.
		IComm comm = device;
		
		if (buffer != null && buffer.length > 0) {
			if (comm == null) {
				error = IDevice.ErrorNetwork.ERR_WRITE;
				return -1;
			}
			try {
				comm.send(buffer);
				// The whole buffer counts as sent whenever send does not throw.
				numBytes = buffer.length;
				logger.d("written", buffer);
			} catch (CommException e) {
				error = IDevice.ErrorNetwork.ERR_WRITE;
				numBytes = -1;
			}
		}
		return numBytes;
	}


	/**
	 * Читает данные из соединения.
	 * @param buffer куда читать данные
	 * @return количество прочитанных байтов, -1 - ошибка
	 */
	@Override
	public int read(byte[] buffer) {
		byte[] readBuff = null;
		int numBytes = 0;
		// close() may clear the field at any time; a closed or never built host is a read error.
		IComm comm = device;
		if (buffer != null && buffer.length > 0) {
			if (comm == null) {
				error = IDevice.ErrorNetwork.ERR_READ;
				return -1;
			}
			try {
				readBuff = comm.recv(buffer.length);
				if(readBuff != null && readBuff.length > 0){
					System.arraycopy(readBuff, 0, buffer, 0, readBuff.length);
					numBytes = readBuff.length;
					error = (readBuff != null && readBuff.length > 0) ? IDevice.ErrorNetwork.OK : IDevice.ErrorNetwork.ERR_READ;
				}
				// A null or empty result gives TIMEOUT and a return of 0, not -1.
				if(numBytes <= 0){
					error = IDevice.ErrorNetwork.TIMEOUT;
				}
			} catch (CommException e) {
				error = IDevice.ErrorNetwork.ERR_READ;
				numBytes = -1;
			}
			if(error == IDevice.ErrorNetwork.OK && readBuff != null){
				logger.d("read", readBuff);
			}
		}

		return numBytes;
	}
}
