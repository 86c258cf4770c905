/*
 * Computes the SA protocol's 16-bit checksum bit by bit, without a lookup table.
 */
package ru.galtatra.util;

/**
 * Checksums of the SA protocol.
 */
public class CrcHelper {

    private CrcHelper() {
    }

    /**
     * CRC-16 of len bytes of buf from off: polynomial 0x8005, initial value 0, bits taken from the
     * most significant first, no final XOR (the sum Utils.crc16 computes). "123456789" gives
     * 0xFEE8.
     * @return two bytes, high byte first
     */
    public static byte[] GetCrc16Msb(byte[] buf, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // crc is never masked inside the loop, so bits above 16 pile up. Shifting only
                // moves bits upward, though, so the low 16 bits that are returned stay correct.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
        }
        return new byte[] {(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
    }
}
