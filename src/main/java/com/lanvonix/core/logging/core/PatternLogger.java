/*
 * Formats and writes the agent's log lines. The constructor turns the pattern once into a list of
 * converters; each enabled call builds a LogEvent and joins the converters' output for that event
 * into one line. Methods taking a format fill "{}" placeholders before the event is built, while
 * single-message methods pass their text through unchanged.
 */
package com.lanvonix.core.logging.core;

import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.core.converters.AgentNameConverter;
import com.lanvonix.core.logging.core.converters.ClassConverter;
import com.lanvonix.core.logging.core.converters.DateConverter;
import com.lanvonix.core.logging.core.converters.LevelConverter;
import com.lanvonix.core.logging.core.converters.LiteralConverter;
import com.lanvonix.core.logging.core.converters.MessageConverter;
import com.lanvonix.core.logging.core.converters.ThreadConverter;
import com.lanvonix.core.logging.core.converters.ThrowableConverter;
import com.lanvonix.core.logging.core.em.LogEvent;
import com.lanvonix.core.logging.core.em.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按固定格式输出日志：格式串在构造时解析为一组 {@link Converter}，每条日志依次拼接后交给
 * {@link WriterFactory#getLogWriter()} 输出。
 * <p>
 * The level is read from {@link Logging#LEVEL} at each call, so a later change applies to loggers
 * made before it. Messages take slf4j-style "{}" placeholders. This class runs inside hooked JDK
 * code paths, so it avoids java.util.regex and file access.
 */
public class PatternLogger implements ILog {

    private final String targetClass;
    /**
     * Literal and placeholder converters in pattern order, never changed after construction.
     */
    private final List<Converter> converters;

    public PatternLogger(Class<?> targetClass, String pattern) {
        this(targetClass.getName(), pattern);
    }

    public PatternLogger(String targetClass, String pattern) {
        this.targetClass = targetClass;
        this.converters = parse(pattern);
    }

    /**
     * Splits the pattern into placeholders ("%" followed by letters, digits or '_') and the
     * literal text between them. An unknown placeholder is kept as literal text.
     */
    private static List<Converter> parse(String pattern) {
        // A fresh map per logger, keyed by each converter's getKey value, e.g. "level" or "msg".
        Map<String, Converter> known = new HashMap<>();
        for (Converter c : new Converter[]{new LevelConverter(), new DateConverter(), new ThreadConverter(),
                new ClassConverter(), new MessageConverter(), new ThrowableConverter(), new AgentNameConverter()}) {
            known.put(c.getKey(), c);
        }
        List<Converter> result = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        // Example: "%level [%thread] %msg" gives Level, Literal " [", Thread, Literal "] ",
        // Message. Matching is greedy, so "%levelX" reads the key "levelX", finds nothing and
        // stays text, as does a lone "%".
        while (i < pattern.length()) {
            char ch = pattern.charAt(i);
            int end = i + 1;
            if (ch == '%') {
                while (end < pattern.length() && isKeyChar(pattern.charAt(end))) {
                    end++;
                }
                // An unknown key falls through to the append below with end already past the key,
                // so the whole "%key" is copied as text.
                Converter converter = known.get(pattern.substring(i + 1, end));
                if (converter != null) {
                    // Pending text is flushed before the placeholder so the output keeps the
                    // pattern's order.
                    if (literal.length() > 0) {
                        result.add(new LiteralConverter(literal.toString()));
                        literal.setLength(0);
                    }
                    result.add(converter);
                    i = end;
                    continue;
                }
            }
            literal.append(pattern, i, end);
            i = end;
        }
        if (literal.length() > 0) {
            result.add(new LiteralConverter(literal.toString()));
        }
        return result;
    }

    private static boolean isKeyChar(char c) {
        return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Fills each "{}" with the next argument in turn; surplus arguments are dropped and surplus
     * placeholders are left as they are.
     */
    private static String format(String format, Object... arguments) {
        // A null format or no arguments returns the format unchanged, so a null message stays null
        // in the event.
        if (format == null || arguments == null || arguments.length == 0) {
            return format;
        }
        // Only a capacity guess; the builder grows as needed.
        StringBuilder sb = new StringBuilder(format.length() + 16 * arguments.length);
        int from = 0;
        int arg = 0;
        int at;
        // Example: ("a {} b {}", 1) gives "a 1 b {}", and ("{}", 1, 2) gives "1"; a null argument
        // is written as "null".
        while (arg < arguments.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(arguments[arg++]);
            from = at + 2;
        }
        return sb.append(format, from, format.length()).toString();
    }

    private static boolean isEnabled(LogLevel level) {
        // Compares enum declaration order: a level is on when the configured Logging.LEVEL is
        // declared at or before it in LogLevel.
        return Logging.LEVEL.compareTo(level) <= 0;
    }

    private void log(LogLevel level, String message, Throwable t) {
        if (!isEnabled(level)) {
            return;
        }
        // The event, with its thread name and time, is built only after the level check passes.
        LogEvent event = new LogEvent(level, message, t, targetClass);
        StringBuilder line = new StringBuilder();
        for (Converter converter : converters) {
            line.append(converter.convert(event));
        }
        // The writer is fetched per line rather than held, so whatever WriterFactory returns at
        // that moment gets the line.
        WriterFactory.getLogWriter().write(line.toString());
    }

    private void logFormat(LogLevel level, Throwable t, String format, Object... arguments) {
        // Checked before formatting so a disabled level does not pay for building the message; log
        // checks once more.
        if (isEnabled(level)) {
            log(level, format(format, arguments), t);
        }
    }

    @Override
    public void info(String msg) {
        // Single-message methods log the text as given, so a "{}" in it is printed literally.
        log(LogLevel.INFO, msg, null);
    }

    @Override
    public void info(String format, Object... arguments) {
        logFormat(LogLevel.INFO, null, format, arguments);
    }

    @Override
    public void info(Throwable t, String format, Object... arguments) {
        logFormat(LogLevel.INFO, t, format, arguments);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logFormat(LogLevel.WARN, null, format, arguments);
    }

    @Override
    public void warn(Throwable t, String format, Object... arguments) {
        logFormat(LogLevel.WARN, t, format, arguments);
    }

    /**
     * The message is not formatted here either; the throwable goes into the event for %throwable.
     */
    @Override
    public void error(String msg, Throwable t) {
        log(LogLevel.ERROR, msg, t);
    }

    @Override
    public void error(Throwable t, String format, Object... arguments) {
        logFormat(LogLevel.ERROR, t, format, arguments);
    }

    @Override
    public boolean isDebugEnable() {
        return isEnabled(LogLevel.DEBUG);
    }

    @Override
    public boolean isInfoEnable() {
        return isEnabled(LogLevel.INFO);
    }

    @Override
    public boolean isWarnEnable() {
        return isEnabled(LogLevel.WARN);
    }

    @Override
    public boolean isErrorEnable() {
        return isEnabled(LogLevel.ERROR);
    }

    @Override
    public boolean isTraceEnabled() {
        return isEnabled(LogLevel.TRACE);
    }

    @Override
    public void debug(String msg) {
        log(LogLevel.DEBUG, msg, null);
    }

    @Override
    public void debug(String format, Object... arguments) {
        logFormat(LogLevel.DEBUG, null, format, arguments);
    }

    @Override
    public void debug(Throwable t, String format, Object... arguments) {
        logFormat(LogLevel.DEBUG, t, format, arguments);
    }

    @Override
    public void error(String msg) {
        log(LogLevel.ERROR, msg, null);
    }

    @Override
    public void trace(String msg) {
        log(LogLevel.TRACE, msg, null);
    }

    @Override
    public void trace(String format, Object... arguments) {
        logFormat(LogLevel.TRACE, null, format, arguments);
    }

    @Override
    public void trace(Throwable t, String format, Object... arguments) {
        logFormat(LogLevel.TRACE, t, format, arguments);
    }
}
