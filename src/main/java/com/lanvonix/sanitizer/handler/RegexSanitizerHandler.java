/*
 * Inspects finished calls to Pattern.matches and Pattern.compile for two regex performance risks
 * and returns a recording Result for the first one found. A String second argument marks a
 * matches(regex, input) call. There the regex is tested for repeated groups with overlapping
 * branches, and the input must be longer than 15 characters. An Integer second argument marks a
 * compile(regex, flags) call, which is recorded when the flags include CANON_EQ. The before-hook
 * variant forwards to the same check, since the return value is not used.
 */
package com.lanvonix.sanitizer.handler;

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
 * 正则表达式拒绝服务
 */
@Hooks({
        @Hook(type = HookType.after, targetMethod = "matches", targetClass = "java.util.regex.Pattern"),
        @Hook(type = HookType.after, targetMethod = "compile", targetClass = "java.util.regex.Pattern")
})
public class RegexSanitizerHandler implements SanitizerHandler {
    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) {

        // 在方法的第一个参数包含以下字符序列，同时第二个参数上送的是字符串，且字符串长度大于15则进行报警
        // 第二个参数的判断防止将方法调用误当做程序检测对象
        if (args.length > 0) {
            String pattern = null, matchStr = null;

            // The two checks exclude each other: a second argument cannot be both a String and an
            // Integer, and a one-argument compile(regex) call passes neither.
            if (args.length > 1 && args[1] instanceof String) {
                pattern = (String) args[0];
                matchStr = (String) args[1];
            }

            if (pattern != null) {
                // The first alternative takes a group of two branches that both start with a word
                // character, repeated by + or *, e.g. "(a|ab)+"; the second takes a repeated
                // single-character group repeated again, e.g. "(a+)+". "(a|b)+" is not flagged,
                // because the branch after | must be at least two characters.
                String p = "(\\([\\w\\d]\\|[\\w\\d][\\w\\d?]+\\)[+*])|(\\([\\w\\d][+*]\\)[+*])";
                Pattern r = Pattern.compile(p, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                Matcher m = r.matcher(pattern);
                // Both conditions must hold, so a flagged regex matched against an input of 15
                // characters or fewer is not recorded.
                if (m.find() && matchStr.length() > 15) {
                    if (stackTraceElements != null) {
                        for (StackTraceElement stackElement : stackTraceElements) {
                            System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName()
                                    + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                        }
                    }
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("匹配的正则表达式中存在缺陷，当用户构造特定的输入时：如大量可匹配字符+不可匹配字符，匹配过程会导致大量占用CPU，建议检查Pattern.match方法中的正则表达式!")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("Regex Injection")
                            .methodLine(methodLine)
                            .exceptionId("6")
                            .build();
                }
            }

            // 当第二个 参数为 128 时，Pattern 定义了一个 CANON_EQ 参数，指定基字符匹配
            // 当 Pattern.compile 与 Pattern.CANON_EQ 标志一起使用时，每次注入正则表达式都可能导致任意大的内存分配，造成性能损耗。可以考虑禁用Pattern.CANON_EQ标志
            if (args.length > 1 && args[1] instanceof Integer) {
                Integer flag = (Integer) args[1];
                // Only the CANON_EQ bit is tested, so combined flags such as CANON_EQ |
                // CASE_INSENSITIVE are caught as well.
                if ((flag & Pattern.CANON_EQ) != 0) {
                    // Unlike the first branch, this one prints no stack before building the
                    // Result.
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("当Pattern.compile 与 Pattern.CANON_EQ 标志一起使用时，每次注入正则表达式都可能导致任意大的内存分配，造成性能损耗，建议禁用Pattern.CANON_EQ标志！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("Regex Injection")
                            .methodLine(methodLine)
                            .exceptionId("6")
                            .build();
                }
            }
        }
        // Reached with no arguments, with a one-argument call, or when neither check fires.
        return Result.builder().needRecord(false).build();
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // The check never reads the return value or throwable, so forwarding nulls gives the same
        // result as an after-hook call with the same arguments.
        return handle(method, args, null, null, methodLine, stackTraceElements);
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        // Name-based calls are not examined here and get null.
        return null;
    }
}
