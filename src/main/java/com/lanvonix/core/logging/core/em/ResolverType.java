package com.lanvonix.core.logging.core.em;

/**
 * 日志解析器类型
 *
 */
public enum ResolverType {

    /**
     * 使用 json 格式输出
     */
    JSON,

    /**
     * 以固定格式输出
     */
    PATTERN,

}
