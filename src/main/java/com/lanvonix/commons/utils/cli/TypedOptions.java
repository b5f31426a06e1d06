package com.lanvonix.commons.utils.cli;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options parsed from an agent argument string, key to value in the order given.
 */
public class TypedOptions {

    /**
     * Insertion order is kept, and putting a key again does not move it.
     */
    private final Map<String, String> options = new LinkedHashMap<>();

    /**
     * Sets an option; a key given twice keeps the later value.
     */
    void put(String key, String value) {
        // Package-private, so only CLI.parse fills it.
        options.put(key, value);
    }

    /**
     * True when the key was given, even with an empty value.
     */
    public boolean has(String key) {
        return options.containsKey(key);
    }

    /**
     * The value of the key, or null when it was not given.
     */
    public String get(String key) {
        return options.get(key);
    }
}
