/*
 * Drives a USB device through a vendor-specific interface with one bulk OUT and one bulk IN
 * endpoint, using a framed request/reply protocol. Each frame has a four-byte header (sequence
 * nibble, command id nibble, little-endian payload length), and the header's spare high nibbles
 * carry an XOR checksum; id 0 carries outgoing data, id 1 requests or returns data, and id 2 is
 * status. requestPermission must have been granted before connect, which claims the interface,
 * picks the endpoints and runs a status exchange. write and read then go through cmdBulkOut and
 * cmdBulkIn, and received bytes are staged in an internal buffer so read can return exact sizes
 * across transfers.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.util.logging.Log;

public class usbDriverPax {
	protected static Log logger = Log.getInstance();

	UsbManager mManager;
	private UsbInterface mInterface;
	private UsbDeviceConnection mDeviceConnection;

	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;

	private boolean isOpen = false;

	private boolean mdebug = false;

	/**
	 * Count from bytes 16..19 of the latest status reply; cmdBulkOut never frames a payload larger
	 * than this.
	 */
	private int rx_left;
	/**
	 * Four-bit sequence number, advanced once per command rather than per retry, wrapping from 15
	 * to 0; replies must echo it.
	 */
	private byte seq;
	private int ret;

    /**
     * Staging buffer for bytes fetched by internalRead; mReadFrom is the next unread index and
     * mRemainingBytesFromInternalRead counts the unread bytes after it.
     */
    private byte[] mUSBBuffer = new byte[USBCommunication.MAX_BULK_READ_SIZE];
    private int mReadFrom = 0;
    private int mRemainingBytesFromInternalRead = 0;

	public usbDriverPax(UsbManager manager) {
		this.mManager = manager;
	}

    //Данные читаются с устройства пакетами во внутренний буфер и выдаются из него
	public int read(byte[] buf, int size) {
        int readBytes = 0;
        // Each pass drains the buffer first and refills it only while the request is still short;
        // connect must have succeeded because mEndpointIn is used. Example: size 10 with 3
        // buffered bytes takes 3, refills (say 64 bytes arrive), takes 7 on the next pass and
        // returns 10, leaving 57 for the next call. Size 0 returns 0 without touching the device.
        while(true) {
            int bytesTakenFromBuffer = readBytesFromBuffer(buf, size, readBytes);
            readBytes += bytesTakenFromBuffer;
            if (readBytes < size) {//если в буфере не хватило
                // The refill is capped by both the staging buffer and the IN packet size, so the
                // copy below cannot overrun mUSBBuffer.
                int internalBufferSize = Math.min(mUSBBuffer.length, mEndpointIn.getMaxPacketSize());
                byte[] internalReadBuf = new byte[internalBufferSize];
                int readResult = internalRead(internalReadBuf, internalBufferSize);
                if (readResult > 0) {
                    // The buffer is already drained here, so clearing chiefly resets mReadFrom to
                    // 0 before new bytes land at index 0.
                    internalBufferClear();//Почистим буфер, если там вдруг что-то оставалось
                    System.arraycopy(internalReadBuf, 0, mUSBBuffer, 0, internalBufferSize);
                    mRemainingBytesFromInternalRead = readResult;//смещения с начала не было
                } else {
                    // Bytes already copied into buf are kept; the error or timeout shows only when
                    // none came.
                    return readBytes > 0 ? readBytes : readResult;
                }
            } else {
                return readBytes;
            }
        }
	}

    /**
     * Copies min(size - destDisplacement, unread count) bytes into dest and advances the read
     * position; returns 0 once the buffer is drained.
     */
    private int readBytesFromBuffer(byte[] dest, int size, int destDisplacement) {
        int bytesToReadFromInternalBuffer = size - destDisplacement;
        if (bytesToReadFromInternalBuffer > mRemainingBytesFromInternalRead)
            bytesToReadFromInternalBuffer = mRemainingBytesFromInternalRead;
        System.arraycopy(mUSBBuffer, mReadFrom, dest, destDisplacement, bytesToReadFromInternalBuffer);
        mReadFrom += bytesToReadFromInternalBuffer;
        mRemainingBytesFromInternalRead -= bytesToReadFromInternalBuffer;
        return bytesToReadFromInternalBuffer;
    }

    private void internalBufferClear(){
        Arrays.fill(mUSBBuffer, (byte) 0);
        mReadFrom = 0;
        mRemainingBytesFromInternalRead = 0;
    }

    /**
     * Returns -1 when no matching interface exists, otherwise 0 even while the permission request
     * is still pending, since the grant arrives later through mPermissionIntent.
     */
    public int requestPermission(UsbDevice dev, PendingIntent mPermissionIntent) {
		UsbInterface intf = findInterface(dev);
		if (intf == null)
			return -1;

		if (!mManager.hasPermission(dev)) {
			logger.i("usbDriverPax:  Request permission for USB device");
			mManager.requestPermission(dev, mPermissionIntent);
		}

		return 0;
	}

	/**
	 * Returns -1 without permission, -4 when the interface cannot be opened or claimed (including
	 * no matching interface, as setInterface rejects null), -2 without a bulk IN/OUT pair, -3 when
	 * the first status exchange fails, and 0 on success.
	 */
	public int connect(UsbDevice dev) {
		if (mManager.hasPermission(dev) == false) {

			logger.i("usbDriverPax:  permission error for USB device");
			return -1;
		}
		UsbInterface intf = findInterface(dev);
		if (intf == null)
			log("connect intf==null\n");
		if (setInterface(dev, intf) == false)
			return -4;
		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;

		// look for our bulk endpoints
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = mInterface.getEndpoint(i);
			// The last bulk endpoint seen in each direction wins; once both are found the scan
			// stops before index 2 or later.
			if (epOut != null && epIn != null && i >= 2)
				break;

			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = ep;
				} else {
					epIn = ep;
				}
			}
		}
		if (epOut == null || epIn == null) {
			setInterface(null, null);
			return -2;
		}
		mEndpointOut = epOut;
		mEndpointIn = epIn;

		log("epout:" + mEndpointOut.getAddress() + " epin:"
				+ mEndpointIn.getAddress() + "\n");

		// seq restarts so the first command carries 1; cmdStatus also fills rx_left, which write
		// needs before it can send.
		seq = 0;
		rx_left = 0;
		ret = cmdStatus();
		if (ret < 0) {
			setInterface(null, null);
			return -3;
		}
		isOpen = true;
		return 0;
	}

	public int disconnect() {
		if (isOpen == false)
			return 0;
		setInterface(null, null);
		
		isOpen = false;
		return 0;
	}

	public int write(byte[] data, int size) {
		int count = 0;
		byte[] bulkData = new byte[512];

		// Chunks are capped at 508 so header plus payload fit the 512-byte frame. cmdBulkOut may
		// accept fewer bytes than offered, and the loop resumes from the new count: 1000 bytes
		// with rx_left stuck at 300 sends 300 and continues from byte 300. A result of 0 or less
		// returns the bytes already sent, or that result if none.
		while (count < size) {
			int chuckSize = size - count;
			if (chuckSize > 508)
				chuckSize = 508;
			for (int i = 0; i < chuckSize; i++) {
				bulkData[i] = data[i + count];
			}
			int ret = cmdBulkOut(bulkData, chuckSize);
			if (ret <= 0) {
				log("cmdBulkOut ret:" + ret + "\n");
				if (count != 0)
					return count;
				return ret;
			}
			count += ret;
		}

		return count;
	}

	/**
	 * Requests up to 508 bytes per cmdBulkIn and stops at the first short reply. A status reply
	 * yields 0, which ends the loop; an error code is returned only when nothing was gathered.
	 */
	private int internalRead(byte[] buf, int size) {
		int count = 0;
		byte[] bulkData = new byte[512];

		while (count < size) {
            int chuckSize = size - count;
			if (chuckSize > 508)
				chuckSize = 508;
			int ret = cmdBulkIn(bulkData, chuckSize);
			if (ret > 0) {
				for (int i = 0; i < ret; i++) {
					buf[i + count] = bulkData[i];
				}
				count += ret;
				if (ret != chuckSize)
					break;
			} else {
				if (count == 0)
					count = ret;
				break;
			}
		}

		return count;
	}

	/**
	 * Picks the first interface with vendor-specific class and subclass and protocol both 0, or
	 * null.
	 */
	private UsbInterface findInterface(UsbDevice dev) {
		for (int i = 0; i < dev.getInterfaceCount(); i++) {
			UsbInterface intf = dev.getInterface(i);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
					&& intf.getInterfaceSubclass() == 0
					&& intf.getInterfaceProtocol() == 0) {
				return intf;
			}
		}
		return null;
	}

	/**
	 * Always closes any current connection first, so passing nulls is the release path and returns
	 * false; a failed claim closes the connection just opened.
	 */
	private boolean setInterface(UsbDevice device, UsbInterface intf) {
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
				log("release intf\n");
			}
			mDeviceConnection.close();
			mDeviceConnection = null;
			log("DeviceCon close\n");
		}

		if (device == null || intf == null)
			return false;

		UsbDeviceConnection connection = mManager.openDevice(device);

		if (connection != null) {
			log("open succeeded\n");
		} else {
			log("open failed\n");
			return false;
		}

		if (connection.claimInterface(intf, false)) {
			log("claim interface succeeded\n");
		} else {
			log("claim interface failed\n");
			connection.close();
			return false;
		}

		mDeviceConnection = connection;
		mInterface = intf;
		return true;
	}

	/**
	 * XORs bytes 2 up to header plus payload length, folds in the low nibbles of bytes 0 and 1,
	 * and stores the high nibble of the result in byte 0 and its low nibble in byte 1's high
	 * nibble, which must be 0 on entry. Example: seq 1, id 2, length 0 gives XOR 0 and b0 = 1 ^ 2
	 * = 3, so byte 0 stays 0x01 and byte 1 becomes 0x32.
	 */
	private void setChecksum(byte[] data) {
		int lrcReg = 0;
		byte b0, b1;
		int i, len;

		len = data[3] << 8 & 0xFF00 | 0 | data[2] & 0xFF;
		len += 4; //head

		for (i = 2; i < len; i++) {
			lrcReg ^= data[i];
		}

		b0 = (byte) ((data[0] & 0xF) ^ lrcReg);
		b1 = (byte) (data[1] & 0xF);
		b0 ^= b1;
		data[0] = (byte) (data[0] & 0xF | b0 & 0xF0);
		data[1] = (byte) (b0 << 4 & 0xF0 | data[1]);
	}

	/**
	 * Recomputes the value from the low nibbles and compares it with the stored nibbles (for 0x01,
	 * 0x32 both give 3); -1 on mismatch or when the declared length overruns the array. Success
	 * strips the nibbles so bytes 0 and 1 compare directly with seq and id.
	 */
	private int verifyChecksum(byte[] data) {

		int lrcReg = 0;
		byte b0, b1;
		int i, len;

		len = data[3] << 8 & 0xFF00 | 0 | data[2] & 0xFF;
		len += 4; //head
		if (len > data.length)
			return -1;

		for (i = 2; i < len; i++) {
			lrcReg ^= data[i];
		}

		b0 = (byte) ((data[0] & 0xF) ^ lrcReg);
		b1 = (byte) (data[1] & 0xF);
		b0 ^= b1;
		b1 = (byte) ((data[1] >> 4) & 0x0F);
		b1 |= (data[0] & 0xF0);
		if (b0 != b1)
			return -1;

		data[0] &= 0xF;
		data[1] &= 0xF;

		return 0;
	}

	/**
	 * Expects exactly a 20-byte reply echoing seq and id 2; up to three attempts reuse one seq,
	 * and the first failure code (-1 to -5) is returned when all fail.
	 */
	private int cmdStatus() {
		byte[] data = new byte[65];

		seq++;
		seq &= 0xF;

		int retry = 0;
		int retcode = 0;
		retry = 3;
		while (retry > 0) {
			retry--;
			data[0] = seq;
			data[1] = 2;
			data[2] = 0; //len l
			data[3] = 0; //len h
			setChecksum(data);
			ret = mDeviceConnection.bulkTransfer(mEndpointOut, data, 4, 300);

			if (ret != 4) {
				log("get status0 err:" + ret + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -1;
				cmdClear();
				continue;
			}

			ret = mDeviceConnection.bulkTransfer(mEndpointIn, data, 20, 300);
			if (ret != 20) {
				log("get status1 err:" + ret + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -2;
				cmdClear();
				continue;
			}
			ret = verifyChecksum(data);
			if (ret != 0) {
				log("status verfiy err seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -3;
				continue;
			}

			if (data[0] != seq) {
				log("status seq err:" + seq + " " + data[0] + "\n");
				if (retcode == 0)
					retcode = -4;
				continue;
			}

			if (data[1] != 2) {
				log("status id err:" + data[1] + "\n");
				if (retcode == 0)
					retcode = -5;
				continue;
			}
			rx_left=0;
			
			// rx_left is assembled little-endian from bytes 16..19.
			rx_left |= data[16]&0xFF;
			rx_left |= data[17]<<8&0xFF00;
			rx_left |= data[18]<<16&0xFF0000;
			rx_left |= data[19]<<24&0xFF000000;

			return 0;
		}

		return retcode;
	}

	/**
	 * Sends an id-1 frame whose two-byte payload is the wanted size. An id-2 reply refreshes
	 * rx_left and returns 0 with no data; an id-1 reply's declared length must fit size, buf and
	 * the frame, so size 508 with a reply declaring 100 copies bytes 4..103 and returns 100.
	 */
	private int cmdBulkIn(byte[] buf, int size) {
		byte[] data = new byte[512];
		if (size > 508)
			size = 508;
		seq++;
		seq &= 0xF;

		int retry = 0;
		int retcode = 0;
		int i;
		retry = 3;
		while (retry > 0) {
			retry--;
			data[0] = seq;
			data[1] = 1; //id
			data[2] = 2; //len l
			data[3] = 0; //len h
			data[4] = (byte) (size & 0xFF);
			data[5] = (byte) (size >> 8 & 0xFF);
			setChecksum(data);
			ret = mDeviceConnection.bulkTransfer(mEndpointOut, data, 6, 300);

			if (ret != 6) {
				log("cmdBulkIn0 err:" + ret + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -1;
				cmdClear();
				continue;
			}

			ret = mDeviceConnection.bulkTransfer(mEndpointIn, data, size + 4,
					300);
			if (ret < 0) {
				log("cmdBulkIn1 err:" + ret + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -2;
				cmdClear();
				continue;
			}
			ret = verifyChecksum(data);
			if (ret < 0) {
				log("cmdBulkIn verify err! seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -3;
				continue;
			}

			if (data[0] != seq) {
				log("cmdBulkIn id err:" + data[0] + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -4;
				cmdClear();
				continue;
			}

			if (data[1] == 2) {
				rx_left=0;
				
				rx_left |= data[16]&0xFF;
				rx_left |= data[17]<<8&0xFF00;
				rx_left |= data[18]<<16&0xFF0000;
				rx_left |= data[19]<<24&0xFF000000;
				
				return 0;
			} else if (data[1] == 1) {
				int len = 0;
				len |= data[2] & 0xFF;
				len |= data[3] << 8 & 0xFF00;
				if (len > size || len > buf.length || len + 4 > data.length) {
					log("cmdBulkIn len err:" + len + " seq:" + seq + "\n");
					if (retcode == 0)
						retcode = -3;
					cmdClear();
					continue;
				}
				for (i = 0; i < len; i++)
					buf[i] = data[i + 4];
				return len;
			}
			log("cmdBulkIn seq err:" + data[1] + "\n");
			if (retcode == 0)
				retcode = -5;
			cmdClear();
		}

		return retcode;
	}

	private int cmdBulkOut(byte[] buf, int size) {
		byte[] data = new byte[512];
		if (size > 508)
			size = 508;

		// A request above the last known rx_left first fetches fresh status; 508 bytes with
		// rx_left still 200 afterwards frames only 200, and zero room returns 0 unsent.
		if (size > rx_left) {
			ret = cmdStatus();
			if (ret != 0)
				return ret;
			if (size > rx_left)
				size = rx_left;
		}
		if (size == 0)
			return 0;

		// seq advances only once a frame will actually be sent.
		seq++;
		seq &= 0xF;
		int retry = 0;
		int retcode = 0;
		int i;
		retry = 3;
		while (retry > 0) {
			retry--;
			data[0] = seq;
			data[1] = 0; //id
			data[2] = (byte) (size & 0xFF); //len l
			data[3] = (byte) (size >> 8 & 0xFF); //len h
			for (i = 0; i < size; i++)
				data[i + 4] = buf[i];
			setChecksum(data);

			ret = mDeviceConnection.bulkTransfer(mEndpointOut, data, size + 4,
					300);
			if (ret != size + 4) {
				log("cmdBulkOut0 err:" + ret + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -1;
				cmdClear();
				continue;
			}

			ret = mDeviceConnection.bulkTransfer(mEndpointIn, data, 20, 300);
			if (ret < 0) {
				log("cmdBulkOut1 err:" + ret + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -2;
				cmdClear();
				continue;
			}

			ret = verifyChecksum(data);
			if (ret < 0) {
				log("cmdBulkOut verify err! seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -3;
				continue;
			}

			if (data[1] != 2) {
				log("cmdBulkOut id err:" + data[1] + " seq:" + seq + "\n");
				if (retcode == 0)
					retcode = -4;
				continue;
			}

			if (data[0] != seq) {
				log("cmdBulkOut id err:" + data[1] + "\n");
				if (retcode == 0)
					retcode = -5;
				cmdClear();
				continue;
			}

			rx_left=0;
			
			rx_left |= data[16]&0xFF;
			rx_left |= data[17]<<8&0xFF00;
			rx_left |= data[18]<<16&0xFF0000;
			rx_left |= data[19]<<24&0xFF000000;

			return size;
		}

		// After three failed attempts this returns -1 whichever check failed.
		return -1;
	}

	public void setDebug(boolean debug) {
		mdebug = debug;
	}

	/**
	 * Messages go out at error level and only after setDebug(true).
	 */
	private void log(String msg) {
		if (mdebug == true)
			logger.e(msg);
	}

	public int getver() {
		return 0x0066;
	}

	/**
	 * Returns 0 with no side effect; the retry loops call it after failures and ignore the result.
	 */
	private int cmdClear() {
		return 0;
	}
}
