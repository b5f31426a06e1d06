/*
 * Fills %msg with the event's message; a null message is appended by the logger as "null".
 */
package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

/**
 * %msg: the formatted message.
 */
public class MessageConverter implements Converter {
    @Override
    public String convert(LogEvent logEvent) {
        return logEvent.getMessage();
    }

    @Override
    public String getKey() {
        return "msg";
    }
}
