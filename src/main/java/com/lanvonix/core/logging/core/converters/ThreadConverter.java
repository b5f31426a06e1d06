/*
 * Fills %thread with the name captured when the LogEvent was built, so a later rename of the
 * thread does not show.
 */
package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

/**
 * %thread: the name of the logging thread.
 */
public class ThreadConverter implements Converter {
    @Override
    public String convert(LogEvent logEvent) {
        return logEvent.getThreadName();
    }

    @Override
    public String getKey() {
        return "thread";
    }
}
