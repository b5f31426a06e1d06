/*
 * Checks the outcome of five hooked reads (Class.getResourceAsStream and Files.readString,
 * readAllLines, newInputStream, readAllBytes) for suspicious or sensitive file paths. The first
 * handle overload takes the path from the first argument and decides, from the pairing of argument
 * type and return type, whether the read produced content. If it did, or if a
 * FileNotFoundException was thrown, the path goes through two checks in order: a traversal-token
 * match via CheckIfExistUtils.anyMatch, then SecretFileCheckUtils.checkSecretFile. The first check
 * that hits decides the returned Result. Any throwable raised inside is rethrown wrapped in a
 * RuntimeException.
 */
package com.lanvonix.sanitizer.handler.File;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.CheckIfExistUtils;
import com.lanvonix.sanitizer.utils.SecretFileCheckUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@Hooks({
        @Hook(type = HookType.after, targetMethod = "getResourceAsStream", targetClass = "java.lang.Class"),
        @Hook(type = HookType.after, targetMethod = "readString", targetClass = "java.nio.file.Files"),
        @Hook(type = HookType.after, targetMethod = "readAllLines", targetClass = "java.nio.file.Files"),
        @Hook(type = HookType.after, targetMethod = "newInputStream", targetClass = "java.nio.file.Files"),
        @Hook(type = HookType.after, targetMethod = "readAllBytes", targetClass = "java.nio.file.Files")
})
public class PathTraverseSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object ReturnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) {
        try{
            if (args.length > 0) {
                // String.valueOf gives a default path for every argument type, "null" for a null
                // one. This default is what the FileNotFoundException case checks when none of the
                // branches below matches.
                String filepath = String.valueOf(args[0]);
                boolean CheckReturnNull = false;
                // This pairing matches getResourceAsStream, whose argument is a String name. A
                // stream reporting zero available bytes counts as no content.
                if(args[0] instanceof String && ReturnArgs instanceof InputStream){
                    filepath=(String) args[0];
                    // available() tells that there is something to read without consuming the
                    // caller's data.
                    if (((InputStream) ReturnArgs).available() > 0) {
                        CheckReturnNull = true;
                    }
                }
                else if (args[0] instanceof Path && ReturnArgs instanceof String) {
                    filepath = args[0].toString();
                    if (((String) ReturnArgs).length() > 0) {
                        CheckReturnNull = true;
                    }
                }
                else if (args[0] instanceof Path && ReturnArgs instanceof List) {
                    filepath = args[0].toString();
                    if (!((List) ReturnArgs).isEmpty()) {
                        CheckReturnNull = true;
                    }
                }
                else if (args[0] instanceof Path && ReturnArgs instanceof InputStream) {
                    filepath = args[0].toString();
                    if (((InputStream) ReturnArgs).available() > 0) {
                        CheckReturnNull = true;
                    }
                }
                else if (args[0] instanceof Path && ReturnArgs instanceof byte[]) {
                    filepath = args[0].toString();
                    if (((byte[])ReturnArgs).length != 0) {
                        CheckReturnNull = true;
                    }
                }
                // A FileNotFoundException is also checked even when no content came back, on the
                // first argument.
                if (CheckReturnNull || throwable instanceof FileNotFoundException) {
                    // Splitting on the "、" separator yields six tokens: "../", "..", a single
                    // space, "~", "%2f" and "%2F". How they are compared against the path is up to
                    // anyMatch.
                    String FILTER_CHARACTERS = "../、..、 、~、%2f、%2F";
                    String[] result = FILTER_CHARACTERS.split("、");
                    // The traversal check runs first, so a path that would also pass the
                    // secret-file check is reported only as "Path Traversal" with id "5". Only
                    // this branch prints the stack.
                    if (CheckIfExistUtils.anyMatch(filepath, result)) {
                        if (stackTraceElements != null) {
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() +
                                        stackElement.getMethodName() +
                                        "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("目标文件读取路径中包含特殊字符('../'或'~'等)，正在越权访问一些目录文件，可能存在路径遍历缺陷，" +
                                        "建议对特殊字符串进行过滤，并查看文件是否为恶意文件！")
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Path Traversal")
                                .methodLine(methodLine)
                                .exceptionId("5")
                                .build();
                    }
                    // Reached only when no traversal token matched. A true result from
                    // checkSecretFile yields a "Local File Inclusion" Result with id "16", and no
                    // stack is printed for it.
                    boolean flag = SecretFileCheckUtils.checkSecretFile(filepath);
                    if (flag) {
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("相关函数正在对系统敏感文件进行读取，可能造成信息泄露，建议对敏感文件设置读取权限或者在文件读取函数处设置黑白名单安全限制！")
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Local File Inclusion")
                                .methodLine(methodLine)
                                .exceptionId("16")
                                .build();
                    }
                }
            }
        }catch (Throwable t){
            // Wrapping keeps the checked IOException that available() can throw out of this
            // method's signature. It also turns failures such as a null args array into a
            // RuntimeException carrying the same message and cause.
            throw new RuntimeException(t.getMessage(),t);
        }
        // Reached when args is empty, when there is neither content nor a FileNotFoundException,
        // or when neither check matches.
        return Result.builder().needRecord(false).build();
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException{
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object ReturnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException{

        return null;
    }

    // A standalone entry point, not called by any handle overload, that shows an instanceof test
    // on a caught Throwable.
    public static void main(String[] args) {
        try {
            throw new FileNotFoundException("File not found"); // 抛出一个 FileNotFoundException 异常
        } catch (Throwable throwable) {
            // 判断捕获到的异常是否为 FileNotFoundException 类型
            if (throwable instanceof FileNotFoundException) {
                // 如果是 FileNotFoundException 类型，则打印该异常信息
                System.out.println(throwable.getMessage());
            }
        }
    }
}
