/*
 * After fastjson's JSON.parse or JSON.parseObject returns a non-null value, finds the file the
 * hooked method's class was loaded from. The call is reported when that file name carries a 1.x
 * version below 1.2.83 or is fastjson-1.2.83_noneautotype.jar. checkVersion parses the name and
 * reuses DeserializationSanitizerHandler.compareVersion; the other two handle overloads return
 * null.
 */
package com.lanvonix.sanitizer.handler;

import com.lanvonix.commons.utils.StringUtils;
import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * fastjson反序列化检测
 *

 */
@Hooks({
        @Hook(type = HookType.after, targetMethod = "parseObject", targetClass = "com.alibaba.fastjson.JSON"),
        @Hook(type = HookType.after, targetMethod = "parse", targetClass = "com.alibaba.fastjson.JSON")
})
public class FastjsonSanitizerHandler implements SanitizerHandler {



    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) {
        try {
            // Path of the code source location, e.g. /app/lib/fastjson-1.2.80.jar; a class with no
            // code source makes this throw, and the catch rewraps it.
            String JarFile = method.getDeclaringClass().getProtectionDomain().getCodeSource().getLocation().getFile();

            if (returnArgs != null && (JarFile)!= null){
                boolean CheckVersion = checkVersion(JarFile);
                // The explicit name test is needed because checkVersion reads 1.2.83 from
                // fastjson-1.2.83_noneautotype.jar, which compares equal and so is not below
                // 1.2.83.
                if (CheckVersion || JarFile.contains("fastjson-1.2.83_noneautotype.jar")){
                    // Each stack frame is printed to stdout before the result is built.
                    if (stackTraceElements != null) {
                        for (StackTraceElement stackElement : stackTraceElements) {
                            System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                        }
                    }
                    return Result.builder().needRecord(true).exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("1.2.83版本之前的com.alibaba:fastjson包有可能出现未受信任数据的反序列化漏洞，造成危害，建议升级fastjson版本，或者启用safeMode")
                            .requestParam(Arrays.toString(args)).stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("json Deserialization").methodLine(methodLine).exceptionId("13").build();
                }
            }
        }catch (Throwable t){
            // Any failure during the check, including a NullPointerException from the location
            // lookup, leaves as a RuntimeException with the original as cause.
            throw new RuntimeException(t.getMessage(), t);
        }
        // Returned when the parse result is null, the location path is null, or the version is
        // 1.2.83 or later.
        return Result.builder().needRecord(false).build();
    }

    // Trace: fastjson-1.2.80.jar yields fastjson-1.2.80, then 1.2.80, and 80 against 83 gives -1,
    // so true; a 2.x name such as fastjson-2.0.1 fails the fastjson-1 prefix and gives false, as
    // does a name with no three-part version.
    private boolean checkVersion(String file) {
        boolean flag = false;
        String regex = "fastjson-\\d+\\.\\d+\\.\\d+"; // 匹配版本号的正则表达式
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(file);
        if (matcher.find()) {
            String fastjson = matcher.group();
            if(fastjson.startsWith("fastjson-1")){
                // fastjson 1.x系列，按版本号逐位比较
                String version = StringUtils.substringAfter(fastjson, "fastjson-");
                if (DeserializationSanitizerHandler.compareVersion(version, "1.2.83") < 0) {
                    flag = true;
                }
            }

        }
        return flag;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException{

        return null;
    }
}
