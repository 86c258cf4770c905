/*
 * Circular byte buffer: write stores each byte at (head + count) modulo capacity, and read takes
 * bytes from head onward. Every method synchronizes on the instance, so a receiving thread and a
 * reading thread can share one buffer. The capacity must be above zero because every index is
 * taken modulo it.
 */
package com.pax.usbhost;

/**
 * Fixed-size FIFO of received bytes for the CDC path of UsbHost. When a write does not fit, the
 * oldest bytes are dropped.
 */
public class UsbRingBuffer {
    private final byte[] buffer;
    private int head = 0;   // index of the oldest byte
    private int count = 0;  // bytes held

    public UsbRingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
    }

    public synchronized int available() {
        return count;
    }

    /**
     * Moves up to len bytes into dst at off.
     * @return the number of bytes moved
     */
    public synchronized int read(byte[] dst, int off, int len) {
        // Moves at most what is held. For example, with capacity 8, head 6, count 4 and len 10, n
        // is 4: the bytes come from indices 6, 7, 0 and 1, and head becomes 2.
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            dst[off + i] = buffer[(head + i) % buffer.length];
        }
        head = (head + n) % buffer.length;
        count -= n;
        return n;
    }

    /** Returns everything buffered and empties the buffer. */
    public synchronized byte[] read() {
        byte[] data = new byte[count];
        read(data, 0, count);
        return data;
    }

    /** Appends the first len bytes of src. */
    public synchronized void write(byte[] src, int len) {
        for (int i = 0; i < len; i++) {
            buffer[(head + count) % buffer.length] = src[i];
            // When the buffer is full, this step has just overwritten the oldest byte at head.
            // Head therefore moves on by one and count stays at capacity.
            if (count < buffer.length) {
                count++;
            } else {
                head = (head + 1) % buffer.length;
            }
        }
    }
}
