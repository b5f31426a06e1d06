package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * %timestamp: the event time in the local zone, e.g. 2024-05-01 13:45:12:345.
 */
public class DateConverter implements Converter {

    /**
     * Resolved once when the logger is built, so later log calls do not load time zone data.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss:SSS").withZone(ZoneId.systemDefault());

    @Override
    public String convert(LogEvent logEvent) {
        // The zone is fixed when this class loads; a later change of the default zone is not seen.
        return FORMATTER.format(Instant.ofEpochMilli(logEvent.getTimestamp()));
    }

    @Override
    public String getKey() {
        return "timestamp";
    }
}
