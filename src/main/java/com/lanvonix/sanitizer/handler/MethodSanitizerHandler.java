package com.lanvonix.sanitizer.handler;

/**
 * @description： 方法检测处理器的标记接口
 */
public interface MethodSanitizerHandler extends SanitizerHandler {
}
