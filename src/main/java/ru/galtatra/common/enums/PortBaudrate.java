/*
 * Maps each of the three supported serial baud rates to its integer value, and converts between
 * constants, numbers and display strings.
 */
package ru.galtatra.common.enums;

import java.util.Arrays;

public enum PortBaudrate {
    Br9600(9600), Br19200(19200), Br115200(115200);

    private final int _value;

    PortBaudrate(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Builds the list from the constant names: "[Br9600, Br19200, Br115200]" loses its brackets
     * and prefixes, giving "9600", "19200", "115200".
     */
    public static String [] getValues() {
        return Arrays.toString(values()).
                replaceAll("^.|.$", "").
                replaceAll("Br", "").split(", ");
    }

    /**
     * Any unknown rate, such as 4800, falls back to Br115200 instead of throwing.
     */
    public static PortBaudrate valueOf(int value) {
        PortBaudrate result = Br115200;
        for (PortBaudrate item : PortBaudrate.values()) {
            if (value == item.getValue()) {
                result = item;
                break;
            }
        }
        return result;
    }
}
