package com.lanvonix.core.plugin.monitor;

import lanvonix.bytebuddy.asm.Advice;

import com.lanvonix.core.handle.ExceptionHandler;
import com.lanvonix.core.handle.MonitorHandler;
import com.lanvonix.core.model.ResponseDTO.FuzzException;

/**
 * Records an exception thrown out of a scan-package method during a monitored request. The same
 * exception leaving several nested methods is recorded once.
 */
public class MethodMonitorAdvice {

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exit(@Advice.Thrown Throwable thrown) {
        // The contains check relies on FuzzException equality, so an exception rethrown through
        // several nested scan-package methods is recorded only at the first exit.
        if (thrown != null && MonitorHandler.isMonitor()
                && !ExceptionHandler.getAll().contains(new FuzzException(thrown.getClass().getName(), thrown))) {
            ExceptionHandler.add(thrown);
        }
    }
}
