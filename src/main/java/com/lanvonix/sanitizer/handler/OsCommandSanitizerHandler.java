/*
 * Checks the command of a finished process launch against a short list of basic shell commands and
 * encoded separators, and builds a Result asking for a record when one matches. The after-hook
 * handle joins the first argument into one string and requires the call to have returned a
 * Process. It then runs the anchored pattern, prints the call stack, and fills the Result with the
 * method, the arguments, the stack and the command. Every other path yields a Result with
 * needRecord false. The before-hook variant reuses this check with no return value, and the
 * name-based variant returns null.
 */
package com.lanvonix.sanitizer.handler;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地命令执行
 */

@Hooks({
        @Hook(type = HookType.after, targetMethod = "start", targetClass = "java.lang.ProcessImpl"),
        @Hook(type = HookType.after, targetMethod = "start", targetClass = "java.lang.ProcessBuilder"),
        @Hook(type = HookType.after, targetMethod = "exec", targetClass = "java.lang.Runtime"),
        @Hook(type = HookType.after, targetMethod = "load", targetClass = "java.lang.Runtime")
})
public class OsCommandSanitizerHandler implements SanitizerHandler {
    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) {
        // An empty argument array skips every check and falls through to the non-recording Result.
        if (args.length > 0) {
            String cmd = null;
            String[] cmdarray;
            boolean CheckReturnNull = false;

            // 获取 start 和 exec 等方法中的 command 参数，如果是List 和 String[] 则先将其转成 String
            if (args[0] instanceof String[]) {
                // An array such as {"ls", "-la"} becomes "ls -la"; under the anchors below that
                // text no longer equals "ls", so only a bare command or one of the listed
                // multi-word forms matches.
                cmd = String.join(" ", (String[]) args[0]);
            } else if (args[0] instanceof String) {
                cmd = (String) args[0];
            } else if (args[0] instanceof List) {
                // An empty list leaves cmd null, which later means no record.
                if (((List<?>) args[0]).size() > 0) {
                    cmdarray = ((List<String>) args[0]).toArray(new String[((List<?>) args[0]).size()]);
                    cmd = String.join(" ", cmdarray);
                }
            }

            // 判断返回值是否为 Process 对象，如果不是则不继续进行处理
            CheckReturnNull = returnArgs instanceof Process;

            // Through the before-hook variant returnArgs is null, so this test fails and nothing
            // is recorded.
            if (CheckReturnNull) {
                if (cmd != null) {

                    // 执行命令的参数中出现以下关键字之一则进行报警，防止误报仅将大多数基础命令添加到规则中
                    // The anchors bind every alternative: a line of the command must be one of these in full.
                    String pattern = "^(?:whoami|dir|net view|net user|net use|net group|net localgroup|fsutil|netstat|wmic|" +
                            "cmd|pwd|passwd|tree|lstree|chmod|cp|rm|mv|touch|sudo|" +
                            "uname -a|shutdown|htop|echo|apt|sh|history|neofetch|" +
                            "ping|ifconfig|ipconfig|/usr/bin/id|/bin/sh|ls|nc -lvvp|" +
                            "perl -e|sysinfo|id|[&]|%0a|%26|%3B|%3b|%7c|%7C)$";
                    // CASE_INSENSITIVE lets "WHOAMI" match, and MULTILINE lets ^ and $ bind at
                    // each line break, so "echo hi\nid" matches through its second line.
                    Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher m = r.matcher(cmd);
                    if (m.find()) {
                        if (stackTraceElements != null) {
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName()
                                        + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        // exceptionId is fixed for this handler; requestParam and stackInfo hold
                        // the text forms of the raw argument array and the stack.
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("命令执行方法的外部可控参数中存在恶意命令注入缺陷，建议对外部输入命令实施过滤或者设置命令输入白名单！" + "args:" + cmd)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Local Command Execution")
                                .methodLine(methodLine)
                                .exceptionId("4")
                                .build();
                    }
                }
            }
        }
        // Reached when there are no arguments, the call returned no Process, the command is null,
        // or nothing matched.
        return Result.builder().needRecord(false).build();
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) {
        // Passes null for the return value and throwable, so the Process check fails and this
        // returns the non-recording Result.
        return handle(method, args, null, null, methodLine, stackTraceElements);
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        // Name-based calls are not examined here and get null instead of a Result.
        return null;
    }
}
