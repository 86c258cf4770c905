/*
 * Manages one Bluetooth serial link to a bonded device that is found by its exact name. init()
 * must run before open(), which checks the default adapter, picks the first bonded device whose
 * name matches, and connects an RFCOMM socket to the Serial Port Profile. open() also keeps the
 * socket's input and output streams, and read(), write() and close() use them. Each call records
 * its outcome in error, and open() also records a text reason, so callers check getError() and
 * getErrorDescription() after a call returns false or -1.
 */
package ru.galtatra.communication.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.logging.Log;

public class Bluetooth implements IDevice {
	
	private final String name;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private final String logName = "Bluetooth ";
	private BluetoothSocket btSocket = null;
	/**
	 * Starts as NO_INIT. open() and read() overwrite it on every call, while write() changes it
	 * only when the write fails.
	 */
	private ErrorNetwork error = ErrorNetwork.NO_INIT;
	/**
	 * Text reason for the latest failure in open(). It is cleared only when a connection succeeds.
	 */
	private String addErrDescription = "";	
	private boolean open = false;
	private boolean init = false;
	private final static Log logger = Log.getInstance();
	protected Context mContext = null;
	private final DeviceType mDeviceType = DeviceType.NONETYPE;
	
	/**
	 * The name must equal a bonded device's name exactly for open() to connect to it.
	 */
	public Bluetooth(String aName) {
		super();
		logger.d("Bluetooth Creating Bluetooth connection");
		name = aName;		
		mContext = AndroidContextProvider.getInstance().getContext();
	}	
	
	@Override
	public boolean isInit() {
		return init;
	}
	@Override
	public boolean isOpen() {
		return open;
	}
	@Override
	public boolean init(IParameters parameters) {
		logger.d(logName + "init");
		if (!init) {
			init = true;
			error = ErrorNetwork.OK;
		}
		return init;
	}

	@Override
	public boolean open() {
		logger.d(logName + "open");	
		// Starts as a failure code: every path below that does not end with a connected socket
		// leaves ERR_OPEN (or NO_INIT), and only the success path sets OK.
		error = ErrorNetwork.ERR_OPEN;
		if (!init) {
			error = ErrorNetwork.NO_INIT;
		} else if (!open) {
			BluetoothAdapter btAdapter= BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				logger.e("bluetooth adapter not found");
				addErrDescription = "bluetooth adapter not found";
			} else if (!btAdapter.isEnabled()) {
				logger.e("bluetooth adapter disabled");
				addErrDescription = "bluetooth adapter disabled";
			} else {
				Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
				if (pairedDevices == null || pairedDevices.size() < 1 ) {
					logger.e("bluetooth not paired devices");
					addErrDescription = "bluetooth not paired devices";					
				} else {
					boolean finddevice = false;
					// Only the first bonded device whose name matches is tried. The break below
					// ends the search whether that connection worked or not.
					for (BluetoothDevice device : pairedDevices) {
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							// A bonded device may have no name resolved yet (null); it is skipped.
							if (name != null && name.equals(device.getName())) {
								finddevice = true; 
								try {
									// Serial Port Profile (SPP)
									UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
									// connect() blocks until the RFCOMM link is up or throws
									// IOException.
									btSocket = device.createRfcommSocketToServiceRecord(uuid);
									btSocket.connect();
									mInputStream = btSocket.getInputStream();
									mOutputStream = btSocket.getOutputStream();
								} catch (IOException e) {
									// After a failed connect, btSocket and both streams are null,
									// so the check after the loop reports "bluetooth connect
									// error".
									try {
										if (btSocket != null) {
											btSocket.close();
										}
									} catch (IOException e2) {
									} finally {
										btSocket = null;
										mInputStream = null;
										mOutputStream = null;
									}
								} finally {
									btAdapter.cancelDiscovery();
								}
								
								break;
							}
						}
					}
					// btSocket is non-null here only if connect() and both stream lookups
					// succeeded. finddevice tells apart a name that was found but could not be
					// reached from a name that is not bonded at all.
					if (btSocket == null) {
						if (finddevice) {
							logger.e("bluetooth connect error");
							addErrDescription = "bluetooth connect error";
						} else {
							logger.e("bluetooth device not found");
							addErrDescription = "bluetooth device not found";
						}
					} else {
						logger.d("open");
						addErrDescription = "";
						open = true;
						error = ErrorNetwork.OK;
					}	
				}				
			}
		} else if (open) {
			logger.e("Bluetooth connection already opened");
		}
		return isOpen();
	}

	@Override
	public int read(byte[] buf) {
		int result = -1;
		if (buf != null && buf.length > 0) {
			if (isOpen()) {
				try {	
					// Reads only when available() reports buffered bytes, so this call never waits
					// for data. If nothing is buffered, result stays -1 and error becomes TIMEOUT.
					if (mInputStream.available() > 0) {
						result = mInputStream.read(buf);
					}
					if (result <= 0 ) {
						error = ErrorNetwork.TIMEOUT;
					} else {
						error = ErrorNetwork.OK;
					}
				} catch (IOException e) {
					error = ErrorNetwork.ERR_READ;	
				}		
			} else {
				error = ErrorNetwork.NO_OPEN;	
			}
			if (result>0) {
				logger.d("read", buf, result);
			}
		} else {
			// A null or empty buffer returns -1 with ERR_READ, and the stream is not used.
			error = ErrorNetwork.ERR_READ;
		}
		return result;
	}
	
	@Override
	public int write(byte[] buf) {
		int result = 0;
		if (buf != null && buf.length > 0) {
			try {
				mOutputStream.write(buf);
				result = buf.length;
				logger.d("written", buf);
			} catch (IOException e) {
				result = -1;
				error = ErrorNetwork.ERR_WRITE;
			}	
		}	
		return result;
	}

	@Override
	public boolean close() {
		logger.d("close");
		if (!isOpen()) {
			logger.d("Bluetooth connection is already closed");
			return false;
		}
		// The flag is cleared before the resources are released, so a failure while closing still
		// leaves the object closed. Each close error is only logged, and every reference is nulled
		// so that open() can reconnect later.
		open = false;
		if (mInputStream != null) {			
			try {
				mInputStream.close();
			} catch (IOException e) {
				logger.d("Error closing InputStream: " + e.getMessage());
			} finally {
				mInputStream = null;
			}
		}
		if (mOutputStream != null) {			
			try {
				mOutputStream.close();
			} catch (IOException e) {
				logger.d("Error closing OutputStream: " + e.getMessage());
			} finally {
				mOutputStream = null;
			}
		}
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				logger.d("Error closing BluetoothSocket: " + e.getMessage());
			} finally {
				btSocket = null;
			}
		}		
			
		
		return !isOpen();
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public String getErrorDescription() {
		return addErrDescription;
	}
	@Override
	public String getName() {
		// Returns a fixed label, not the device name given to the constructor.
		return "Bluetooth";
	}

	@Override
	public boolean checkDevice() {
		try {
			Thread.sleep(1000);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	@Override
	public boolean isClosed() {
		return !open;
	}

} // Bluetooth
