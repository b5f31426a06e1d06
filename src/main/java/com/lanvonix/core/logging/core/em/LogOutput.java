package com.lanvonix.core.logging.core.em;

/**
 * 日志类型
 *
 */
public enum LogOutput {

    /**
     * 输出至文件
     */
    FILE,

    /**
     * 输出至控制台
     */
    CONSOLE,

}
