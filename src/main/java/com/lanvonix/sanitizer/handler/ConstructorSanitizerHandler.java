package com.lanvonix.sanitizer.handler;

/**
 * 构造检测Handler
 *

 */
public interface ConstructorSanitizerHandler extends SanitizerHandler {

}
