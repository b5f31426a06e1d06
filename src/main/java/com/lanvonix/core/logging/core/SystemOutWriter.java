package com.lanvonix.core.logging.core;

/**
 * 输出日志到控制台，每条一行
 */
public enum SystemOutWriter implements IWriter {

    INSTANCE;

    /**
     * Reads System.out at each call, so a stream set later with System.setOut is used.
     */
    @Override
    public void write(String msg) {
        // println ends the line with the platform line separator.
        System.out.println(msg);
    }
}
