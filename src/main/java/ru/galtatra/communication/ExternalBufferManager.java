/*
 * First-in, first-out holding area for bytes: writes append after the bytes still unread, and
 * reads take from the front. After a read, the rest is shifted back to index 0 through a
 * caller-supplied scratch array.
 */
package ru.galtatra.communication;

import java.util.Arrays;

public class ExternalBufferManager {
    private byte[] buffer = null;
    private int remainingBytesToRead = 0;

    public ExternalBufferManager(int size) {
        buffer = new byte[size];
    }

    /**
     * The unread bytes plus bytesToWrite must fit in the buffer size, otherwise System.arraycopy
     * throws.
     */
    public void writeBytesToBuffer(byte[] in, int bytesToSkip, int bytesToWrite) {
        System.arraycopy(in, bytesToSkip, buffer, remainingBytesToRead, bytesToWrite);
        remainingBytesToRead += bytesToWrite;
    }

    public int getBufferSize() {
        return buffer.length;
    }

    public int readBytesFromBuffer(byte[] out, byte[] res) {
        int cntToWrite = 0;
        if (remainingBytesToRead > 0) {
            if (out.length <= remainingBytesToRead) { // while read all out buffer
                cntToWrite = out.length;
            } else {
                cntToWrite = remainingBytesToRead;
            }
            System.arraycopy(buffer, 0, out, 0, cntToWrite);
            remainingBytesToRead -= cntToWrite;
            // The shift happens only when res is longer than the remaining count. Example: 15
            // unread bytes and a 10-byte read leave 5, copied to res and back to index 0.
            if (remainingBytesToRead > 0 && res != null && res.length > remainingBytesToRead) {
                System.arraycopy(buffer, cntToWrite, res, 0, remainingBytesToRead);
                System.arraycopy(res, 0, buffer, 0, remainingBytesToRead);
            }
        }
        return cntToWrite;
    }

    public void flush() {
        Arrays.fill(buffer, (byte) 0);
        remainingBytesToRead = 0;
    }
}
