/*
 * Reports a Files.delete call that finished without an exception and left its target missing, as a
 * possible arbitrary deletion. The full handle overload reads the path from the first argument and
 * checks it with java.io.File.exists. It then returns a recorded Result named File Deletion with
 * id 17, the same name and id the deleteIfExists handler uses. The four-argument overload forwards
 * with no return value and no throwable, so it runs the same existence check. The class-name
 * overload returns null.
 */
package com.lanvonix.sanitizer.handler.File;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Result;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * java.nio.file.Files delete() 漏洞检测
 */
@Hooks(@Hook(type = HookType.after, targetMethod = "delete", targetClass = "java.nio.file.Files"))
public class FileDelSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException {
        // Files.delete returns nothing, so unlike the copy handler the decision cannot rest on
        // returnArgs and is made from the file system state after the call.
        boolean CheckReturn = false;
        String fileDelete = "";
        if (args.length > 0) {
            // The first argument is a String or a Path.
            if (args[0] instanceof String){
                fileDelete = (String) args[0];
            } else if (args[0] instanceof Path) {
                fileDelete = args[0].toString();
            }
            // A non-null throwable means the delete failed, for instance because the file was
            // absent, and the call is then left unrecorded.
            if (throwable == null) { // 方法执行没有异常
                // The path text is checked through java.io.File; for example, after /tmp/a.txt is
                // deleted, exists() gives false and sets CheckReturn.
                File f = new File(fileDelete);
                if (!f.exists()){ // 要删除的文件已不存在，迹象表明任意删除了文件
                    CheckReturn = true;
                }
            }
        }
        if (CheckReturn) {
            // 打印调用栈
            if (stackTraceElements != null) {
                for (StackTraceElement stackElement : stackTraceElements)
                    System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
            }
            return Result.builder()
                    .needRecord(true)
                    .exceptionMethod(method.getName())
                    .exceptionClass(method.getDeclaringClass().getName())
                    .exceptionDesc("正在执行任意文件删除操作，可能造成危害，建议对可移动文件设置一定的权限和安全限制！")
                    .requestParam(Arrays.toString(args))
                    .stackInfo(Arrays.toString(stackTraceElements))
                    .exceptionName("File Deletion")
                    .methodLine(methodLine)
                    .exceptionId("17")
                    .build();
        }
        return Result.builder().needRecord(false).build();
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException, SQLException {
        // Forwards with null returnArgs and null throwable, so the outcome depends only on whether
        // the named file exists at the moment this is called.
        return handle(method, args, null, null, methodLine, stackTraceElements);
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
