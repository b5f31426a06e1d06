/*
 * Flags a java.io.File construction whose name looks like a path traversal. Only the handle
 * overload taking class and method names does any work; the two Method-based overloads return
 * null. It takes the name from the constructor arguments and first decides whether the outcome
 * calls for a check: the new File is a directory with entries, the call threw
 * FileNotFoundException, or no File came back. It then matches the name against a fixed token list
 * through CheckIfExistUtils.anyMatch. A match prints the stack and yields a recorded Path
 * Traversal result with id 5; every other outcome returns needRecord false.
 */
package com.lanvonix.sanitizer.handler.File;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.ConstructorSanitizerHandler;
import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.CheckIfExistUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * java.io.File new File()漏洞检测
 */
@Hooks(@Hook(type = HookType.after, targetMethod = "<init>", targetClass = "java.io.File"))
public class FileInitSanitizerHandler implements ConstructorSanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException, IOException {
        return null;
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException, SQLException {
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        // A single String argument, or the child of a (parent, child) form, is the filename; other
        // forms leave it null and are not checked.
        if (args.length > 0) {
            String filename = null;
            // For new File("/var/www", "../etc") the two-argument branch takes "../etc", so the
            // parent part is never examined.
            if (args.length == 1 && args[0] instanceof String) {
                filename = (String) args[0];
            } else if (args.length == 2 && args[1] instanceof String) {
                filename = (String) args[1];
            }
            boolean CheckReturnNull = false;
            if (returnArgs instanceof File) {
                // listFiles returns null for a plain file or a missing path and an empty array for
                // an empty directory, so only a directory with at least one entry sets the flag.
                File[] f = ((File) returnArgs).listFiles(); // 文件列表不空代表执行目录穿越
                if (f != null && f.length > 0) {
                    CheckReturnNull = true;
                }
            }
            // The check also runs when returnArgs is null, so a call that produced no File is
            // still judged by its name alone.
            if (CheckReturnNull || throwable instanceof FileNotFoundException || returnArgs == null){
                // 特殊字符判断
                String FILTER_CHARACTERS = "../、..、 、~、%2f、%2F";
                // Splitting on the ideographic comma 、 gives six tokens: "../", "..", a single
                // space, "~", "%2f" and "%2F", with both letter cases of the encoded slash listed
                // explicitly.
                String[] result = FILTER_CHARACTERS.split("、");
                // filename is tested for null first, so constructor shapes that supplied no name
                // never reach anyMatch.
                if (filename != null && CheckIfExistUtils.anyMatch(filename, result)) {
                    // 打印调用栈
                    if (stackTraceElements != null) {
                        for (StackTraceElement stackElement : stackTraceElements)
                            System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                    }
                    // Unlike the Method-based handlers, method and className here are the plain
                    // strings handed in.
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method)
                            .exceptionClass(className)
                            .exceptionDesc("初始化文件名中包含特殊字符('../'或'~'等)，正在越权访问一些目录文件，可能存在路径遍历缺陷，建议对特殊字符串进行过滤，并查看文件是否为恶意文件！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("Path Traversal")
                            .methodLine(methodLine)
                            .exceptionId("5")
                            .build();
                }
            }
        }
        return Result.builder().needRecord(false).build();
    }
}
