/*
 * Hands out a new pattern logger per request, nothing cached.
 */
package com.lanvonix.core.logging.core;

import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogResolver;

/**
 * 以固定格式输出日志字符串
 *
 */
public class PatternLogResolver implements LogResolver {

    @Override
    public ILog getLogger(Class<?> clazz) {
        // PATTERN is read now, so later changes reach only loggers created afterwards.
        return new PatternLogger(clazz, Logging.PATTERN);
    }

    @Override
    public ILog getLogger(String loggerName) {
        return new PatternLogger(loggerName, Logging.PATTERN);
    }
}
