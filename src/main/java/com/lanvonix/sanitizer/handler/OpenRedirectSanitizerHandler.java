/*
 * Before HttpServletResponse.sendRedirect runs, the handler takes the redirect target from the
 * first argument, turns it into a URL with an explicit scheme, extracts the host, and reports when
 * BlackHostCheckUtils flags that host. The redirect itself is not stopped here; the caller
 * receives the Result.
 */
package com.lanvonix.sanitizer.handler;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.BlackHostCheckUtils;
import com.lanvonix.sanitizer.utils.CheckHostUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * @description： 开放性重定向的拦截处理器
 */
@Hooks(value = {
        @Hook(targetClass = "javax.servlet.http.HttpServletResponse",
                type = HookType.before,
                targetMethod = "sendRedirect")
})
public class OpenRedirectSanitizerHandler implements SanitizerHandler {

    // Runs before sendRedirect, taking args[0] as the Location. If no blacklisted host is found,
    // it returns a needRecord false result.
    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) {
        if (args.length > 0) {
            // The cast assumes sendRedirect's String location argument.
            String location = (String) args[0]; //获取重定向的URL
            boolean isBlackUrl = checkBlackUrl(location);
            if (isBlackUrl) {
                if (stackTraceElements != null) {
                    for (StackTraceElement element : stackTraceElements) {
                        System.out.println("at " + element.getClassName() + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
                    }
                }
                return Result.builder()
                        .needRecord(true)
                        .exceptionMethod(method.getName())
                        .exceptionClass(method.getDeclaringClass().getName())
                        .exceptionDesc("目标方法跳转的URL参数中包含非法域名，可能存在URL重定向漏洞，建议对载入url设置白名单监测！")
                        .requestParam(Arrays.toString(args))
                        .stackInfo(Arrays.toString(stackTraceElements))
                        .exceptionName("URL Redirect & SSRF")
                        .methodLine(vmMethodLine)
                        .exceptionId("12")
                        .build();
            }
        }
        return Result.builder().needRecord(false).build();
    }

    // Only args is read, so passing null for the return value and throwable changes nothing.
    @Override
    public Result handle(Method method, Object[] args, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return handle(method, args, null, null, vmMethodLine, stackTraceElements);
    }

    // The overload that takes names as strings does no checking and returns null.
    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

    private boolean checkBlackUrl(String url) {
        // ?, # and ; become path separators, so they end the host; user info before an @ is left
        // for URI to take apart.
        String finalurl = url.replaceAll("[?#;]", "/");
        if (!finalurl.contains("http://") && !finalurl.contains("https://")) {
            finalurl = "http://" + url;
        }
        String host = CheckHostUtils.getHost(finalurl);
        if (BlackHostCheckUtils.check(host)) {
            return true;
        }

        return false;
    }
}
