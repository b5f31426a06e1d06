package com.lanvonix.core.config;

import com.lanvonix.core.logging.core.em.LogLevel;
import com.lanvonix.core.logging.core.em.LogOutput;
import com.lanvonix.core.logging.core.em.ResolverType;

/**
 * The <code>Logging</code> holds a set of Logging attributes.
 */
public class Logging {

    /**
     * the directory contains the log files.
     */
    public static String DIR = "";

    /**
     * The log file name. Default is agent-javafuzz.log.
     */
    public static String FILE_NAME = "agent-javafuzz.log";

    /**
     * The max size of log file.
     */
    public static int MAX_FILE_SIZE = 300 * 1024 * 1024;

    /**
     * The max history log files.
     */
    public static int MAX_HISTORY_FILES = -1;

    /**
     * The log level. Default is INFO.
     */
    public static LogLevel LEVEL = LogLevel.INFO;

    /**
     * The log output. Default is FILE.
     */
    public static LogOutput OUTPUT = LogOutput.FILE;

    /**
     * The log resolver. Default is PATTERN.
     */
    public static ResolverType RESOLVER = ResolverType.PATTERN;

    /**
     * The log pattern.
     */
    public static String PATTERN = "%level %timestamp %thread %class : %msg %throwable";
}
