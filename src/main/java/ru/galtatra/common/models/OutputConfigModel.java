/*
 * Empty bean with only a no-argument constructor; it binds no fields.
 */
package ru.galtatra.common.models;

/**
 * The OUTPUT element of ConfigurationModel. Its contents are not mapped.
 */
public class OutputConfigModel {

    public OutputConfigModel() {
    }
}
