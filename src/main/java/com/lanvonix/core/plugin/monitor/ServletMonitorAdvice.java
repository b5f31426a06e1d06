package com.lanvonix.core.plugin.monitor;

import lanvonix.bytebuddy.asm.Advice;

import com.lanvonix.core.config.AgentConfig;
import com.lanvonix.core.constants.BaseConstants;
import com.lanvonix.core.handle.CoverageHandler;
import com.lanvonix.core.handle.ExceptionHandler;
import com.lanvonix.core.handle.MonitorHandler;
import com.lanvonix.core.logging.api.LogManager;
import com.lanvonix.core.model.ResponseDTO;
import com.lanvonix.core.model.ResponseDTO.FuzzException;
import com.lanvonix.core.plugin.BaseAdvice;
import com.lanvonix.core.utils.HttpClientUtilV1;

import java.lang.reflect.Method;

/**
 * Inlined into HttpServlet.service. Its signature names no servlet type, since this class is
 * defined by the boot loader; the inlined body resolves javax.servlet from the servlet's own loader.
 */
public class ServletMonitorAdvice {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void enter() {
        // Counts nested service calls on this thread. HttpServlet's public service calls its
        // protected overload, and only the outermost exit may report.
        AgentConfig.INSTANCE.incServletStackCount();
        MonitorHandler.initMonitor(true);
    }

    /**
     * At the end of the outermost service call: the HttpServlet sanitizer, then the report of the
     * request. Hooked calls made here are not checked, and no failure reaches the application.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exit(@Advice.Origin Method method, @Advice.AllArguments Object[] args,
                            @Advice.Thrown Throwable thrown) {
        // Zero means the outermost service call is ending. Inner exits only decrement the count.
        if (AgentConfig.INSTANCE.decServletStackCount() == 0) {
            try {
                // Monitoring is switched off first, so the hooked calls made while sanitizing,
                // building and sending the report skip the sanitizer advices.
                MonitorHandler.initMonitor(false);
                BaseAdvice.exit(new String[]{"javax.servlet.http.HttpServlet"}, method, args, null, thrown);
                for (FuzzException exception : ExceptionHandler.pullAll()) {
                    AgentConfig.INSTANCE.getCoverage().offerToExceptionQueue(exception);
                }
                ResponseDTO responseDTO = new ResponseDTO();
                CoverageHandler.coverageHandler(responseDTO);
                ExceptionHandler.exceptionHandler(responseDTO);
                // args[0] is the request in both service overloads.
                javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) args[0];
                HttpClientUtilV1.send(request.getHeader(BaseConstants.REQUESTS_ID),
                        request.getHeader(BaseConstants.PROJECT_ID), request.getHeader(BaseConstants.FUZZING_ID),
                        responseDTO);
            } catch (Throwable t) {
                LogManager.getLogger(ServletMonitorAdvice.class).error("request report failed", t);
            } finally {
                // Runs even when reporting fails, so the next request on this thread starts with
                // no monitor flag or recorded exceptions left over.
                MonitorHandler.clean();
                ExceptionHandler.clean();
            }
        }
    }
}
