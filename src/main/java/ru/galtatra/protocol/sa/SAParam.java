/*
 * Holds one SA packet's fields as a map from id to bytes, and converts between that map, text,
 * integers and the packed wire form. Values enter in two ways. The put methods copy the array, or
 * drop the field when the value is null or empty. init parses a packed buffer and discards the
 * previous contents. The map is an EnumMap, so getSize, toString and copy all walk the fields in
 * wire-code order and no id can appear twice. getBytes returns the stored array itself, while copy
 * gives the destination its own arrays.
 */
package ru.galtatra.protocol.sa;

import java.util.EnumMap;
import java.util.Map;

import ru.galtatra.util.Utils;

/**
 * The fields of one SA packet: each field id holds a non-empty byte value. Text is stored in
 * Utils.defaultCharset(). Fields are kept and iterated in ID order.
 */
public class SAParam {
    /**
     * Field ids. The ordinal equals the wire code (getValue()), so the constants run from 0
     * without gaps; unused codes keep their slots as SAF_nn_NOT_USED.
     */
    public enum ID {
        SAF_OPER_ID(0),
        /**
         * In an SOH header: the number of packets (1 or 2).
         */
        SAF_TRX_ADD_AMOUNT(1),
        /**
         * In an SOH header: the packets still to come (0 on the last one).
         */
        SAF_02_NOT_USED(2),
        SAF_RESULT(3),
        SAF_STAN(4),
        SAF_TERMINAL_ID(5),
        SAF_MODELNO(6),
        SAF_PROCESSING_FLAG(7),
        SAF_CARD_TIMEOUT(8),
        SAF_CMD_MODE1(9),
        SAF_CMD_MODE2(10),
        SAF_FORCED_REQUEST(11),
        SAF_FORCED_RESPONSE(12),
        /**
         * Slip number of the last operation (confirmed operations).
         */
        SAF_SETT_CRED_VOID_CNT(13),
        /**
         * Status of the last operation's confirmation (confirmed operations).
         */
        SAF_SETT_DEB_VOID_CNT(14);

        private final int value;

        ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the id with this wire code, or null for an unknown code.
         */
        public static ID valueOf(int value) {
            ID[] ids = values();
            // Relies on the ordinal equalling the code. A negative or too-large code, such as 15
            // with the fifteen constants shown, yields null instead of an index error.
            return value >= 0 && value < ids.length ? ids[value] : null;
        }
    }

    /**
     * Size of a field header: id (1 byte) and little-endian length (2 bytes).
     */
    private static final int FIELD_HEAD_SIZE = 3;

    /**
     * EnumMap keeps its keys in ordinal order whatever the insertion order, and rejects a null
     * key.
     */
    private final Map<ID, byte[]> fields = new EnumMap<>(ID.class);

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public boolean isEmpty(ID id) {
        return !fields.containsKey(id);
    }

    public void clear() {
        fields.clear();
    }

    /**
     * A null or empty value removes the field.
     */
    public void putBytes(ID id, byte[] value) {
        if (value == null || value.length == 0) {
            fields.remove(id);
        } else {
            // Because the value is cloned, later changes to the caller's array do not alter the
            // stored field.
            fields.put(id, value.clone());
        }
    }

    /**
     * A null or empty value removes the field.
     */
    public void putString(ID id, String value) {
        putBytes(id, value == null ? null : value.getBytes(Utils.defaultCharset()));
    }

    public void putInteger(ID id, int value) {
        // Stored as decimal text: 42 becomes the two bytes of "42", and a negative number keeps
        // its minus sign.
        putString(id, Integer.toString(value));
    }

    /**
     * Returns null when the field is absent.
     */
    public byte[] getBytes(ID id) {
        return fields.get(id);
    }

    /**
     * Returns null when the field is absent.
     */
    public String getString(ID id) {
        byte[] value = fields.get(id);
        return value == null ? null : new String(value, Utils.defaultCharset());
    }

    /**
     * Returns the field as a decimal number, or -1 when it is absent or not a number.
     */
    public int getInteger(ID id) {
        return Utils.tryParseInt(getString(id));
    }

    /**
     * Size of the fields as written in a packet: id, length and data of each.
     */
    public int getSize() {
        int size = 0;
        for (byte[] value : fields.values()) {
            // Example: fields of 2 and 5 bytes give (3+2)+(3+5) = 13.
            size += FIELD_HEAD_SIZE + value.length;
        }
        return size;
    }

    /**
     * Replaces the contents with the fields found in len bytes of buf from off, each written as
     * id (1 byte), length (2 bytes, little-endian) and data. Fields with an unknown id or no data
     * are skipped.
     * @throws Exception when a field runs past the end of the data
     */
    public void init(byte[] buf, int off, int len) throws Exception {
        // Cleared first, so if a truncation exception is thrown, only the fields parsed before it
        // remain.
        clear();
        int pos = off;
        int end = off + len;
        while (pos < end) {
            if (pos + FIELD_HEAD_SIZE > end) {
                throw new SAException("SA field header truncated at " + (pos - off));
            }
            int code = buf[pos] & 0xFF;
            int size = Utils.binToInt(buf, pos + 1, 2);
            pos += FIELD_HEAD_SIZE;
            // Example: with off 0 and len 10, a header at 0 declaring 8 bytes puts pos at 3, and 3
            // + 8 = 11 > 10 throws.
            if (pos + size > end) {
                throw new SAException("SA field " + code + " truncated: length " + size);
            }
            ID id = ID.valueOf(code);
            // An unknown code or a zero length is still consumed by pos += size, so parsing
            // continues at the next field.
            if (id != null && size > 0) {
                byte[] value = new byte[size];
                System.arraycopy(buf, pos, value, 0, size);
                fields.put(id, value);
            }
            pos += size;
        }
    }

    /**
     * Makes dst hold the same fields as this object.
     */
    public void copy(SAParam dst) {
        // Copying onto itself is skipped, because clearing first would erase the source before the
        // loop ran.
        if (dst != null && dst != this) {
            dst.clear();
            for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
                dst.fields.put(field.getKey(), field.getValue().clone());
            }
        }
    }

    /**
     * One " [code] NAME = 'text'" per field; values with control characters are shown in hex.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
            byte[] value = field.getValue();
            sb.append(" [").append(field.getKey().getValue()).append("] ").append(field.getKey()).append(" = ");
            boolean text = true;
            for (byte b : value) {
                // One byte below 0x20 is enough to print the whole value as hex; bytes of 0x80 and
                // above count as text.
                if ((b & 0xFF) < 0x20) {
                    text = false;
                    break;
                }
            }
            if (text) {
                sb.append('\'').append(new String(value, Utils.defaultCharset())).append('\'');
            } else {
                sb.append(Utils.binToHex(value, null, -1, null));
            }
        }
        return sb.toString();
    }
}
