/*
 * Fills %level with the constant name of the event's level, exactly as LogLevel declares it.
 */
package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

/**
 * %level: the level name, e.g. INFO.
 */
public class LevelConverter implements Converter {
    @Override
    public String convert(LogEvent logEvent) {
        return logEvent.getLevel().name();
    }

    @Override
    public String getKey() {
        return "level";
    }
}
