/*
 * Wraps a type name in a new FuzzException, setting only its big type, and queues it through
 * ExceptionHandler.add.
 */
package com.lanvonix.core.utils;

import com.lanvonix.core.handle.ExceptionHandler;
import com.lanvonix.core.model.ResponseDTO;

/**
 * 异常转换工具
 *
 *
 */
public class ConvertExceptionHandler {

    public static void push(String injectType) {
        ResponseDTO.FuzzException fuzzException = new ResponseDTO.FuzzException();
        fuzzException.setBigType(injectType);
        ExceptionHandler.add(fuzzException);
    }
}
