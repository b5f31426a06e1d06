package com.lanvonix.core.logging.core.em;

/**
 * One log call as the converters see it. Thread name and timestamp are taken when the event is
 * built, i.e. on the logging thread.
 */
public class LogEvent {

    private final LogLevel level;
    private final String message;
    private final Throwable throwable;
    private final String targetClass;
    private final String threadName;
    /**
     * Milliseconds since the epoch, the unit DateConverter reads.
     */
    private final long timestamp;

    /**
     * The message must already be formatted; converters write it as is.
     */
    public LogEvent(LogLevel level, String message, Throwable throwable, String targetClass) {
        this.level = level;
        this.message = message;
        this.throwable = throwable;
        this.targetClass = targetClass;
        this.threadName = Thread.currentThread().getName();
        this.timestamp = System.currentTimeMillis();
    }

    public LogLevel getLevel() {
        return level;
    }

    /**
     * The message with its arguments already filled in.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The throwable logged with the message, or null.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * The name of the logger, normally the class it was made for.
     */
    public String getTargetClass() {
        return targetClass;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
