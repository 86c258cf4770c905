/*
 * Empty bean with only a no-argument constructor; it binds no fields.
 */
package ru.galtatra.common.models;

/**
 * One DEVICES/DEVICE element of ConfigurationModel. Its contents are not mapped.
 */
public class DeviceModel {

    public DeviceModel() {
    }
}
