/*
 * Wraps another IDevice and forwards every call to it, except that reads are buffered: read first
 * serves bytes left over from earlier device reads, then reads the device into a scratch array and
 * keeps whatever does not fit the caller's array for the next call. The leftovers live in an
 * ExternalBufferManager that close empties. With a null wrapped device, read and write return -1
 * and the other methods return false, "null" or NO_INIT.
 */
package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

public class BufferedDevice implements IDevice {
    /**
     * 0xFFFF-byte scratch array that each device read fills and that also serves as the temporary
     * area when the leftovers are compacted.
     */
    private byte [] buffer;
    private ExternalBufferManager bufferManager;

    private IDevice device;
    public BufferedDevice(IDevice device) {
        super();
        this.device = device;
        this.buffer = new byte[0xFFFF];
        this.bufferManager = new ExternalBufferManager(buffer.length);
    }

    @Override
    public boolean init(IParameters parameters) {
        if (device != null)
            return device.init(parameters);
        return false;
    }

    @Override
    public boolean open() {
        if (device != null)
            return device.open();
        return false;
    }

    /**
     * Example: with a 10-byte array, no leftovers, and a device read of 25 bytes, 10 bytes are
     * copied, 15 are kept, and 10 is returned. The next call takes 10 from the leftovers, fills
     * the array, and skips the device. A device read of zero or less leaves count at what the
     * leftovers supplied.
     */
    @Override
    public int read(byte [] in) {
        int count = -1;
        if (device != null) {
            count = bufferManager.readBytesFromBuffer(in, buffer);
            if (count < in.length) {
                int bytesRead = device.read(buffer);
                if (bytesRead > 0) {
                    int bytesToCopy = 0;
                    if (in.length > count) {
                        if (in.length - count > bytesRead)
                            bytesToCopy = bytesRead;
                        else
                            bytesToCopy = in.length - count;

                        System.arraycopy(buffer,
                                0,
                                in,
                                count,
                                bytesToCopy);
                    }

                    // The bytes past bytesToCopy are appended to the leftovers; when everything
                    // fitted, zero bytes are appended.
                    bufferManager.writeBytesToBuffer(buffer,
                            bytesToCopy,
                            bytesRead - bytesToCopy);

                    count += bytesToCopy;
                }
            }
        }
        return count;
    }

    @Override
    public int write(byte [] out) {
        if (device != null)
            return device.write(out);
        return -1;
    }

    @Override
    public boolean close() {
        boolean result = false;
        if (device != null) {
            result = device.close();
            bufferManager.flush();
        }
        return result;
    }

    @Override
    public ErrorNetwork getError() {
        if (device != null)
            return device.getError();
        return ErrorNetwork.NO_INIT;
    }

    @Override
    public String getName() {
        String name = "null";
        if (device != null) {
            name = device.getName();
        }
        return name;
    }

    @Override
    public String getErrorDescription() {
        if (device != null)
            return device.getErrorDescription();
        return "null";
    }

    @Override
    public boolean isOpen() {
        if (device != null)
            return device.isOpen();
        return false;
    }

    @Override
    public boolean isInit() {
        if (device != null)
            return device.isInit();
        return false;
    }

    @Override
    public boolean checkDevice() {
        return device != null && device.checkDevice();
    }

    @Override
    public boolean isClosed() {
        if (device != null)
            return !device.isOpen();
        else
            return true;
    }
}
