/*
 * Checks each FileInputStream or FileOutputStream construction for three problems in a fixed order
 * and returns the first that applies. The first is a path-traversal name (id 5), the second an
 * upload with a blacklisted extension (id 10), and the third a read of a file that
 * SecretFileCheckUtils judges sensitive (id 16). Only the class-name overload works; the
 * Method-based overloads return null. The checks run only when the new stream shows activity (an
 * input stream with bytes available, any output stream, or a File with entries), when the
 * constructor threw FileNotFoundException, or when nothing came back. Unlike the java.io.File
 * handler, no stack trace is printed.
 */
package com.lanvonix.sanitizer.handler.File;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.ConstructorSanitizerHandler;
import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.CheckIfExistUtils;
import com.lanvonix.sanitizer.utils.SecretFileCheckUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * java.io.FileInputStream、java.io.FileOutputStream 构造函数漏洞检测
 */
@Hooks({@Hook(type = HookType.after, targetMethod = "<init>", targetClass = "java.io.FileOutputStream"),
        @Hook(type = HookType.after, targetMethod = "<init>", targetClass = "java.io.FileInputStream")})
public class FileSanitizerHandler implements ConstructorSanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, SQLException {
        return null;
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException, SQLException {
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws IOException {
        if (args.length > 0) {
            boolean flag = false;
            String filename = null;
            // A single argument is a File or a String path; new FileInputStream(FileDescriptor)
            // matches neither and leaves filename null.
            if (args.length == 1) {
                if (args[0] instanceof File) {
                    File arg = (File) args[0];
                    filename = arg.getPath();
                } else if (args[0] instanceof String) {
                    filename = (String) args[0];
                }
            }
            // (File, boolean) and (String, boolean) are the FileOutputStream append forms, so the
            // path comes from the first argument; a (File, String) pair takes the String as the
            // name.
            if (args.length > 1) {
                if (args[0] instanceof File && args[1] instanceof Boolean) {
                    File arg = (File) args[0];
                    filename = arg.getPath();
                } else if (args[0] instanceof String) {
                    filename = (String) args[0];
                } else if (args[0] instanceof File && args[1] instanceof String) {
                    filename = (String) args[1];
                }
            }
            boolean CheckReturnNull = false;
            // available() tells that the stream has data without consuming the caller's bytes; an
            // empty file is not counted.
            if (returnArgs instanceof InputStream) {
                // 文件返回值不为null 迹象表示任意文件下载
                // available can throw IOException, which propagates out of this handler.
                if (((InputStream) returnArgs).available() > 0) {
                    CheckReturnNull = true;
                }
            } else if (returnArgs instanceof OutputStream) {
                // 文件输出流已经建立 迹象表示任意文件上传
                CheckReturnNull = true;
            } else if (returnArgs instanceof File) {
                // 文件列表不空代表执行目录穿越
                File[] f = ((File) returnArgs).listFiles();
                if (f != null && f.length > 0) {
                    CheckReturnNull = true;
                }
            }
            // An empty input file gives available() 0 together with a non-null return and no
            // exception, so such a read skips all three checks, while any created output stream
            // always reaches them.
            if (CheckReturnNull || throwable instanceof FileNotFoundException || returnArgs == null){
                // 特殊符号判断
                String FILTER_CHARACTERS = "../、..、 、~、%2f、%2F";
                // Same six tokens as the File handler: "../", "..", a space, "~", "%2f" and "%2F".
                String[] result = FILTER_CHARACTERS.split("、");
                // Checked first, so a name such as ../web/shell.jsp is reported as Path Traversal
                // and never reaches the extension test.
                if (CheckIfExistUtils.anyMatch(filename, result)) {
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
                // java文件上传 文件上传后缀名不能转后缀为恶意后缀（黑名单）
                if (filename != null && filename.lastIndexOf(".") != -1){
                    // The suffix is everything after the last dot: "upload/a.tar.JSP" gives "JSP",
                    // then "jsp" after lowercasing, which matches the blacklist, while
                    // "dir.v2/file" gives "v2/file" and matches nothing.
                    String suffix = filename.substring(filename.lastIndexOf(".") + 1);
                    suffix = suffix.toLowerCase(); // 转小写
                    // Comparison is exact after lowercasing, so suffixes such as "jspx" or "html5"
                    // are not matched.
                    String[] blacklist = {"jsp", "php", "exe", "dll", "vxd", "html"};
                    for (String s : blacklist) {
                        if (suffix.equals(s)) {
                            flag = true;  // 迹象表明进行恶意文件上传
                            break;
                        }
                    }
                    if (flag) {
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method)
                                .exceptionClass(className)
                                .exceptionDesc("上传文件中包含恶意非法文件类型，建议对上传文件类型进行检查过滤！")
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("File Upload")
                                .methodLine(methodLine)
                                .exceptionId("10")
                                .build();
                    }
                }
                // 判断是否正在对一些特定的敏感文件进行读取
                boolean checkFile = SecretFileCheckUtils.checkSecretFile(filename);
                // Which paths count as sensitive is decided entirely inside
                // SecretFileCheckUtils.checkSecretFile; this check runs last, only when neither
                // earlier result was returned.
                if (checkFile){
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method)
                            .exceptionClass(className)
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
        // Reached when there were no arguments, when none of the trigger conditions held, or when
        // all three checks passed.
        return Result.builder().needRecord(false).build();
    }
}
