package ru.galtatra.parameters;

import java.util.Map;

/**
 * Settings that can be filled from a config map (see ru.galtatra.xml.Config).
 */
public interface IParameters {

    /**
     * Takes the values of the keys present in params; every other setting keeps its value, so a
     * second call with a per-terminal file overrides only what that file holds.
     */
    void fill(Map<String, String> params);
}
