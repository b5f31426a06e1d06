package com.lanvonix.core.plugin.sanitizer;

import com.lanvonix.core.handle.MonitorHandler;
import com.lanvonix.core.plugin.BaseAdvice;

import java.lang.reflect.Method;

/**
 * Hands a hooked call to BaseAdvice while the thread is not monitored, so the hooked JDK methods
 * that a handler calls itself do not come back into the sanitizers. The advices call it only on
 * the thread of a monitored request.
 */
public class SanitizerGuard {

    public static void exit(String[] targetClass, Method method, Object[] args, Object returnArgs, Throwable throwable) {
        // Monitoring is switched off first, so hooked JDK calls made by the handler skip their
        // advice. The finally restores it even when the handler throws.
        MonitorHandler.initMonitor(false);
        try {
            BaseAdvice.exit(targetClass, method, args, returnArgs, throwable);
        } finally {
            // This sets true rather than the previous value, which holds because callers only come
            // in while the thread is monitored.
            MonitorHandler.initMonitor(true);
        }
    }

    public static void exit(String origin, String[] targetClass, Object[] args, Object object) {
        MonitorHandler.initMonitor(false);
        try {
            BaseAdvice.exit(origin, targetClass, args, object);
        } finally {
            MonitorHandler.initMonitor(true);
        }
    }

    public static void enter(String[] targetClass, Method method, Object[] args) {
        MonitorHandler.initMonitor(false);
        try {
            for (String target : targetClass) {
                // The key is target, "&" and the method name, so target "T" with sendRedirect
                // gives "T&sendRedirect". Each target class is looked up separately.
                BaseAdvice.enter(BaseAdvice.filterMap.get(target + "&" + method.getName()), method, args);
            }
        } finally {
            MonitorHandler.initMonitor(true);
        }
    }
}
