package com.lanvonix.core.plugin.sanitizer;

import lanvonix.bytebuddy.asm.Advice;

import com.lanvonix.core.handle.MonitorHandler;

/**
 * Hands a constructed File, FileInputStream or FileOutputStream to the constructor sanitizer that
 * the constructor's own class is hooked by.
 */
public class FileSanitizerAdvice {

    /**
     * There is no onThrowable here, so only constructions that complete are checked. "#t" binds
     * the name of the constructor's declaring type.
     */
    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void exit(@Advice.Origin String origin, @Advice.Origin("#t") String type,
                            @Advice.AllArguments Object[] args, @Advice.This Object object) {
        if (MonitorHandler.isMonitor()) {
            SanitizerGuard.exit(origin, new String[]{type}, args, object);
        }
    }
}
