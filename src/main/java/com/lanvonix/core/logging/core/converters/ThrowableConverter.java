package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * %throwable: a line break and the stack trace of the logged throwable, or nothing.
 */
public class ThrowableConverter implements Converter {
    @Override
    public String convert(LogEvent logEvent) {
        Throwable throwable = logEvent.getThrowable();
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        String stack = writer.toString();
        // printStackTrace ends with a line break; the writer adds the line's own.
        int end = stack.length();
        // Every trailing \n and \r goes, so both \n and \r\n endings are removed.
        while (end > 0 && (stack.charAt(end - 1) == '\n' || stack.charAt(end - 1) == '\r')) {
            end--;
        }
        // The leading separator puts the trace below the message; the final line break comes from
        // the writer.
        return System.lineSeparator() + stack.substring(0, end);
    }

    @Override
    public String getKey() {
        return "throwable";
    }
}
