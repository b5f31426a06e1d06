/*
 * Runs a handler, named only by class name, for one hooked call through reflection and records a
 * finding when its Result asks for one.
 */
package com.lanvonix.core.plugin;

import com.lanvonix.core.config.ArgumentsConfig;
import com.lanvonix.core.handle.ExceptionHandler;
import com.lanvonix.sanitizer.model.Result;

import java.lang.reflect.Method;
import java.util.Arrays;

public class HandlerExecuteUtils {

    /**
     * Unlike BaseAdvice, nothing is cached: the class is looked up and a new handler instance is
     * created on every call.
     */
    public static void invoker(Method method, String handlerClass, Object[] params) {
        String scanPackage = ArgumentsConfig.arguments.getScan();
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Calls made while a stack frame names lanvonix.bytebuddy are skipped, so work done inside
        // the agent's own instrumentation is not reported.
        if (Arrays.toString(stacks).contains("lanvonix.bytebuddy.")) {
            return;
        }
        int line = -1;
        for (StackTraceElement stack : stacks) {
            // Matches the first frame whose class name contains the scan string; with no match,
            // line stays -1 and the handler still runs.
            if (stack.getClassName().contains(scanPackage)) {
                line = stack.getLineNumber();
                break;
            }
        }
        try {
            Class<?> aClass = ClassLoader.getSystemClassLoader().loadClass(handlerClass);
            // handle is looked up by its exact parameter types, so the int line is boxed to
            // Integer for the invoke.
            Method handle = aClass.getMethod("handle", Method.class, Object[].class, Integer.class, StackTraceElement[].class);
            Object o = aClass.getDeclaredConstructor().newInstance();
            Result result = (Result) handle.invoke(o, method, params, line, stacks);
            if (result.getNeedRecord()) {
                Throwable throwable = new Throwable(result.getExceptionDesc());
                throwable.setStackTrace(stacks);
                // Uses the one-argument ExceptionHandler.add, so no exception name is recorded.
                ExceptionHandler.add(throwable);
            }
        } catch (Exception e) {
            // Reflection and handler failures are printed and swallowed.
            e.printStackTrace();
        }
    }
}
