/*
 * Single sink that receives each finished log string for output.
 */
package com.lanvonix.core.logging.core;

/**
 * 统一的日志输出在这里处理
 */
public interface IWriter {

    void write(String msg);

}
