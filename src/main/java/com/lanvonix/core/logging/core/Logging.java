/*
 * Holds the logging settings as mutable public static fields with their defaults;
 * PatternLogResolver, for one, reads PATTERN on every call.
 */
package com.lanvonix.core.logging.core;

import com.lanvonix.core.logging.core.em.LogLevel;
import com.lanvonix.core.logging.core.em.LogOutput;
import com.lanvonix.core.logging.core.em.ResolverType;

/**
 * 整个 log 包的配置项，默认值放在这
 *
 */
public class Logging {

    /**
     * 日志存放的目录绝对路径
     */
    public static String DIR = "";

    public static String FILE_NAME = "agent-javafuzz.log";

    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes, which fits in an int.
     */
    public static int MAX_FILE_SIZE = 300 * 1024 * 1024;

    public static int MAX_HISTORY_FILES = -1;

    public static LogLevel LEVEL = LogLevel.INFO;

    public static LogOutput OUTPUT = LogOutput.FILE;

    public static ResolverType RESOLVER = ResolverType.PATTERN;

    /**
     * Each %-token is a placeholder key; AgentNameConverter's key, agent_name, is not in this
     * default.
     */
    public static String PATTERN = "%level %timestamp %thread %class : %msg %throwable";

}
