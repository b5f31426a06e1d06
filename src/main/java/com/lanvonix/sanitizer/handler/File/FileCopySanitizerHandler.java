/*
 * Reports a completed Path-to-Path copy or move through java.nio.file.Files as a possible
 * arbitrary file move. The after-call handle overload that takes a Method compares the returned
 * value with the second argument. When the returned Path prints the same as that target, it prints
 * the stack to standard output and returns a recorded Result with id 16; otherwise it returns a
 * Result with needRecord false. The other two overloads do no checking and return null.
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
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * 文件任意移动漏洞检测
 */
@Hooks({@Hook(type = HookType.after, targetMethod = "copy", targetClass = "java.nio.file.Files"),
        @Hook(type = HookType.after, targetMethod = "move", targetClass = "java.nio.file.Files")})
public class FileCopySanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException {
        // Stays false unless the returned value is a Path equal in text to the target; the
        // Files.copy forms with a stream argument return a byte count, so they fall through to the
        // unrecorded result.
        boolean CheckReturn = false;
        String fileTarget = "";
        // The target is taken only when the second argument is a Path; any other shape keeps the
        // default, which a Path return is then compared against.
        if (args.length >= 2 && args[1] instanceof Path) {
            fileTarget = args[1].toString();
        }
        if (returnArgs != null && (returnArgs instanceof Path)) {
            if (returnArgs.toString().equals(fileTarget)) { // 返回路径与目标路径一致，说明操作已完成
                CheckReturn = true;
            }
        }
        if (CheckReturn) {
            // 打印调用栈
            if (stackTraceElements != null) {
                for (StackTraceElement stackElement : stackTraceElements)
                    System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
            }
            // Both the argument array and the stack are rendered with Arrays.toString, so the
            // record holds the source and target paths as text.
            return Result.builder()
                    .needRecord(true)
                    .exceptionMethod(method.getName())
                    .exceptionClass(method.getDeclaringClass().getName())
                    .exceptionDesc("正在执行外部文件任意移动操作，可能造成恶意危害，建议对可移动文件设置一定的权限和安全限制！")
                    .requestParam(Arrays.toString(args))
                    .stackInfo(Arrays.toString(stackTraceElements))
                    .exceptionName("FileCopy Vulnerability")
                    .methodLine(methodLine)
                    .exceptionId("16")
                    .build();
        }
        // Reached for a non-Path return, a target mismatch, or a call that threw and so produced
        // no return value.
        return Result.builder().needRecord(false).build();
    }

    /**
     * 用不到
     * @param method 被拦截时所处方法 类名.方法名
     * @param args 入参
     * @param methodLine 当前行号
     * @param stackTraceElements 堆栈信息
     */
    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Returns null rather than a Result, so a caller of this overload gets nothing to inspect
        // either way.
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
