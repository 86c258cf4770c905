/*
 * Two-valued switch; valueOf maps the text ON or OFF to a constant.
 */
package ru.galtatra.common.enums;

/**
 * On/off value of a config switch; the constant names are the config text.
 */
public enum SwitchState {
    ON, OFF
}
