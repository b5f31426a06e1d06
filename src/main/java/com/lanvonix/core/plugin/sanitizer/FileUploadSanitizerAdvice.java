/*
 * Forwards each Files.write call, with its arguments and the returned Path or thrown exception, to
 * BaseAdvice through SanitizerGuard under FilesTargetClass.
 */
package com.lanvonix.core.plugin.sanitizer;

import lanvonix.bytebuddy.asm.Advice;
import lanvonix.bytebuddy.implementation.bytecode.assign.Assigner;

import com.lanvonix.core.constants.SanitizerTargetClass;
import com.lanvonix.core.handle.MonitorHandler;

import java.lang.reflect.Method;

/**
 * Hands Files.write to the file upload sanitizer.
 */
public class FileUploadSanitizerAdvice {

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exit(@Advice.Origin Method method, @Advice.AllArguments Object[] args,
                            @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returned,
                            @Advice.Thrown Throwable thrown) {
        // Runs only for a monitored request thread; the write has already happened when this check
        // is made.
        if (MonitorHandler.isMonitor()) {
            SanitizerGuard.exit(SanitizerTargetClass.FilesTargetClass, method, args, returned, thrown);
        }
    }
}
