/*
 * Supplies the IWriter that log output goes through.
 */
package com.lanvonix.core.logging.core;

/**
 * Writer的'工厂类'，用作能如何输出（即输出到哪）。
 *
 */
public class WriterFactory {

    /**
     * 单例存放位置
     */
    private static IWriter WRITER;

    /**
     * Returns SystemOutWriter.INSTANCE on every call, without consulting Logging.OUTPUT.
     */
    public static IWriter getLogWriter() {
            return SystemOutWriter.INSTANCE;
    }

}
