package com.lanvonix.core.logging.api;

import com.lanvonix.core.logging.core.PatternLogResolver;

/**
 * 日志入口，通过 {@link com.lanvonix.core.logging.core.Logging#RESOLVER} 指定的解析器获取 {@link ILog}
 *
 */
public class LogManager {

    /**
     * Created once when LogManager loads and shared by every getLogger call.
     */
    private static final LogResolver PATTERN_RESOLVER = new PatternLogResolver();

    public static ILog getLogger(Class<?> clazz) {
        return resolver().getLogger(clazz);
    }

    /**
     * PATTERN is the only resolver there is, so every ResolverType ends up with it.
     */
    private static LogResolver resolver() {
        return PATTERN_RESOLVER;
    }
}
