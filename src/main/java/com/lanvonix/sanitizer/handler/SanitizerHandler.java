package com.lanvonix.sanitizer.handler;

import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.sql.SQLException;

/**
 * 安全服务处理接口
 */
public interface SanitizerHandler {

    /**
     * 方法后处理（针对hook方法为after的处理）
     *
     * @param method            方法
     * @param args              方法参数
     * @param returnObj         方法返回
     * @param throwable         异常
     * @param methodLine        方法行号
     * @param stackTraceElement 方法调用栈
     */
    Result handle(Method method, Object[] args, Object returnObj, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElement) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException, IOException;

    /**
     * 方法前处理（针对hook类型为before的处理)
     *
     * @param method            方法
     * @param args              方法参数
     * @param methodLine        方法行号
     * @param stackTraceElement 方法调用栈
     */
    Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElement) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException, SQLException;

    /**
     * 方法处理扩展
     *
     * @param className         类名
     * @param method            方法名
     * @param args              方法参数
     * @param returnObj         方法返回
     * @param throwable         异常
     * @param methodLine        方法行号
     * @param stackTraceElement 方法调用栈
     */
    Result handle(String className, String method, Object[] args, Object returnObj, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElement) throws URISyntaxException, IOException;
}
