/*
 * Fills %class with the event's logger name; a PatternLogger built from a Class passes
 * Class.getName.
 */
package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

/**
 * %class: the logger name.
 */
public class ClassConverter implements Converter {
    @Override
    public String convert(LogEvent logEvent) {
        return logEvent.getTargetClass();
    }

    @Override
    public String getKey() {
        return "class";
    }
}
