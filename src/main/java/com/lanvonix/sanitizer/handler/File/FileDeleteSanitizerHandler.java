/*
 * Reports a Files.deleteIfExists call that returned true, meaning a file was actually deleted, as
 * a possible arbitrary deletion. The after-call overload taking a Method looks only at the Boolean
 * return. On true it prints the stack and returns a recorded Result with id 17; otherwise it
 * returns an unrecorded one. The other two overloads return null. Unlike the Files.delete handler,
 * no file-system lookup is needed, because deleteIfExists reports the outcome itself.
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
 * java.nio.file.Files deleteIfExists() 漏洞检测
 * 检查是否正在对服务器文件执行任意删除
 */
@Hooks(@Hook(type = HookType.after, targetMethod = "deleteIfExists", targetClass = "java.nio.file.Files"))
public class FileDeleteSanitizerHandler implements SanitizerHandler {

    /**
     * 用不到
     * @param method 被拦截时所处方法 类名.方法名
     * @param args 入参
     * @param methodLine 当前行号
     * @param stackTraceElements 堆栈信息
     */
    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return null;
    }

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException {

        // Stays false for a false return (there was nothing to delete), for a null return when the
        // call threw, and for any non-Boolean value.
        boolean CheckReturn = false;
        if (returnArgs != null && (returnArgs instanceof Boolean)) {
            if ((Boolean) returnArgs) { // 删除文件操作可能已经生效
                CheckReturn = true;
            }
        }
        if (CheckReturn) {
            // 打印调用栈
            if (stackTraceElements != null) {
                for (StackTraceElement stackElement : stackTraceElements)
                    System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
            }
            // exceptionMethod and exceptionClass are taken from the Method passed in; the calling
            // code appears only through stackInfo.
            return Result.builder()
                    .needRecord(true)
                    .exceptionMethod(method.getName())
                    .exceptionClass(method.getDeclaringClass().getName())
                    .exceptionDesc("正在执行任意文件删除操作，可能造成危害，建议对删除文件操作设置一定的权限和安全限制！")
                    .requestParam(Arrays.toString(args))
                    .stackInfo(Arrays.toString(stackTraceElements))
                    .exceptionName("File Deletion")
                    .methodLine(methodLine)
                    .exceptionId("17")
                    .build();
        }
        // Any case other than a true Boolean return ends here with needRecord false.
        return Result.builder().needRecord(false).build();
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
