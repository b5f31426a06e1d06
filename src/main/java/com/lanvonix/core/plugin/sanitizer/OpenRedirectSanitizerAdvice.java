package com.lanvonix.core.plugin.sanitizer;

import lanvonix.bytebuddy.asm.Advice;

import com.lanvonix.core.constants.SanitizerTargetClass;
import com.lanvonix.core.handle.MonitorHandler;

import java.lang.reflect.Method;

/**
 * Hands a redirect to the open redirect sanitizer before it is sent.
 */
public class OpenRedirectSanitizerAdvice {

    /**
     * Checked at entry, while the location argument has not yet been acted on by sendRedirect.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void enter(@Advice.Origin Method method, @Advice.AllArguments Object[] args) {
        if (MonitorHandler.isMonitor()) {
            SanitizerGuard.enter(SanitizerTargetClass.OpenRedirectTargetClass, method, args);
        }
    }
}
