/*
 * Returns the same stored text for every event, holding the pattern text between placeholders.
 */
package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

/**
 * Text of the pattern between placeholders, written as it is.
 */
public class LiteralConverter implements Converter {

    private final String literal;

    public LiteralConverter(String literal) {
        this.literal = literal;
    }

    @Override
    public String convert(LogEvent logEvent) {
        return literal;
    }

    @Override
    public String getKey() {
        // This empty key is never put into PatternLogger's placeholder map.
        return "";
    }
}
