package com.lanvonix.core.logging.core;

import com.lanvonix.core.logging.core.em.LogEvent;

/**
 * 用作如何将事件根据格式进行字符串转换，和用到占位符（即key）。
 */
public interface Converter {

    /**
     * 转换输出字符串
     */
    String convert(LogEvent logEvent);

    /**
     * 获取占位符
     */
    String getKey();

}
