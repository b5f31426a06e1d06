package com.lanvonix.core.logging.core.em;

/**
 * 日志级别
 *
 */
public enum LogLevel {

    /**
     * trace
     */
    TRACE,
    /**
     * debug
     */
    DEBUG,
    /**
     * info
     */
    INFO,
    /**
     * warn
     */
    WARN,
    /**
     * error
     */
    ERROR,
    /**
     * off
     */
    OFF,

}
