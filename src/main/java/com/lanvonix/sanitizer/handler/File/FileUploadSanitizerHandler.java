/*
 * Inspects each completed java.nio.file.Files.write call, which the class-level hook attaches it
 * to as an after-call handler, and flags writes whose file extension is on a fixed blacklist. Only
 * the first handle overload does work. It reads the Path from the first argument, lowercases the
 * text after the last dot and compares it with the list. A hit prints the stack to standard output
 * and returns a Result marked for recording, and anything else returns needRecord false. The other
 * two overloads return null.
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
import java.util.Arrays;

@Hooks(
        @Hook(type = HookType.after, targetMethod = "write", targetClass = "java.nio.file.Files")
)
public class FileUploadSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object ReturnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) {
        if (args.length > 0) {
            String filepath = null;
            boolean CheckReturn = false;
            // Both the first argument and the return value must be Paths, so a call whose return
            // value is absent or of another type is skipped.
            if (args[0] instanceof Path && ReturnArgs instanceof Path) {
                filepath = args[0].toString();
                CheckReturn = true;
            }
            // CheckReturn only becomes true after filepath is set, so the suffix code never sees
            // null. The last dot may sit in a directory name. For /up/a.b/shell the suffix is
            // "b/shell", which matches nothing, while /up/Shell.JSP yields "jsp" and matches.
            if (CheckReturn && filepath.lastIndexOf(".") != -1) {
                boolean flag = false;
                String suffix = filepath.substring(filepath.lastIndexOf(".") + 1).toLowerCase();
                String[] blacklist = new String[]{"jsp", "php", "exe", "dll", "vxd", "html"};
                for (String s : blacklist) {
                    if (suffix.equals(s)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    if (stackTraceElements != null) {
                        for (StackTraceElement stackElement : stackTraceElements) {
                            System.out.println("at " + stackElement.getClassName() +
                                    stackElement.getMethodName() +
                                    "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                        }
                    }
                    // The method name and declaring class come from the hooked Method. The
                    // arguments and stack are rendered with Arrays.toString, under the fixed name
                    // "File Upload" and id "10".
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("上传文件中包含恶意非法文件类型，建议对上传文件类型进行检查过滤！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("File Upload")
                            .methodLine(methodLine)
                            .exceptionId("10")
                            .build();
                }
            }
        }
        // Reached when args is empty, the types do not pair up, the path has no dot, or the suffix
        // is not listed.
        return Result.builder().needRecord(false).build();
    }

    /**
     * This overload and the next return null rather than a Result, so findings for this class come
     * only from the overload above.
     */
    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException{
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object ReturnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
