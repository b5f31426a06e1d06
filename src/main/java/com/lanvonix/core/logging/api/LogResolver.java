package com.lanvonix.core.logging.api;

/**
 * 日志解析器，按类或名称获取 {@link ILog} 实例
 *
 */
public interface LogResolver {

    /**
     * Returns a logger named after the given class.
     */
    ILog getLogger(Class<?> clazz);

    ILog getLogger(String loggerName);

}
