/*
 * Reports a rename that succeeded, through File.renameTo or the java.io.FileSystem rename it is
 * declared to hook, as a possible arbitrary rename. The Method-based after-call overload treats a
 * true Boolean return as success, prints the stack and returns a recorded Result named FileRename
 * Vulnerability with id 18. A false, null or non-Boolean return yields needRecord false. Neither
 * the source nor the destination is inspected, so any successful rename reaching this overload is
 * recorded. The two other overloads return null.
 */
package com.lanvonix.sanitizer.handler.File;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * 文件任意重命名漏洞检测
 */
@Hooks({@Hook(type = HookType.after, targetMethod = "renameTo", targetClass = "java.io.File"),
        @Hook(type = HookType.after, targetMethod = "rename", targetClass = "java.io.FileSystem")})
public class FileRenameSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException {
        // Set only by a true return; renameTo normally reports failure by returning false rather
        // than throwing, so the throwable argument is not consulted.
        boolean CheckReturn = false;
        if (returnArgs != null && (returnArgs instanceof Boolean)) {
            if ((Boolean) returnArgs){ // 返回值true判断重命名成功
                CheckReturn = true;
            }
        }
        if (CheckReturn) {
            // 打印调用栈
            if (stackTraceElements != null) {
                for (StackTraceElement stackElement : stackTraceElements)
                    System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
            }
            // The Result fields follow the same layout as the other file handlers and differ only
            // in description, name and id.
            return Result.builder()
                    .needRecord(true)
                    .exceptionMethod(method.getName())
                    .exceptionClass(method.getDeclaringClass().getName())
                    .exceptionDesc("正在执行任意文件重命名操作，可能造成危害，建议对重命名文件操作一定的权限和安全限制！")
                    .requestParam(Arrays.toString(args))
                    .stackInfo(Arrays.toString(stackTraceElements))
                    .exceptionName("FileRename Vulnerability")
                    .methodLine(methodLine)
                    .exceptionId("18")
                    .build();
        }
        // Reached for a failed rename, or when no Boolean came back, for instance after an
        // exception.
        return Result.builder().needRecord(false).build();
    }

    /**
     * 用不到
     */
    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return null;
    }

    /**
     * 用不到
     */
    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
