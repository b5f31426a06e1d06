/*
 * After javax.el ExpressionFactory creates a value or method expression, tests the expression text
 * against a pattern for Runtime exec, forName and script-engine eval calls. A match is reported
 * with the method, arguments and stack frames. The four-argument overload passes null for
 * returnArgs and so always gets needRecord false; the class-name overload returns null.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EL注入检测
 *

 */
@Hooks({
        @Hook(type = HookType.after, targetMethod = "createValueExpression", targetClass = "javax.el.ExpressionFactory"),
        @Hook(type = HookType.after, targetMethod = "createMethodExpression", targetClass = "javax.el.ExpressionFactory")
})
public class ELInjectionSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) {
        // The expression is the String argument after the ELContext; the pattern is applied only
        // when the factory returned an expression.
        if (args.length > 0){
            String expression = null;
            // Left null when the second argument is absent or not a String, which also skips the
            // pattern test.
            if (args.length > 1 && args[1] instanceof String) {
                expression = (String) args[1];
            }
            boolean CheckReturnNull = expression != null && returnArgs != null;
              // Matches e.g. ${''.getClass().forName('java.lang.Runtime')} through its
              // getClass().forName( branch; CASE_INSENSITIVE and DOTALL mean letter case and line
              // breaks in the text do not stop a match. The pattern is compiled again on each
              // call.
              String pattern = ".*((getRuntime\\(\\)\\.exec\\(.*?\\))|((getClass\\(\\)|class\\.getSuperclass\\(\\)\\.class)\\.forName\\(.*?\\))|getEngineByName\\(.*?\\)\\.eval\\(.*?\\)).*";
            Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

            if (CheckReturnNull) {
                Matcher m = r.matcher(expression);
                // With the outer .* the search succeeds whenever one of the three call shapes
                // occurs anywhere in the expression.
                if (m.find()) {
                    if (stackTraceElements != null) {
                        for (StackTraceElement stackElement : stackTraceElements) {
                            System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                        }
                    }
                    // Each frame was printed to stdout just before; the whole argument array and
                    // stack go into the result as text.
                    return Result.builder().needRecord(true).exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("用户可控输入的EL表达式或Spel表达式中可能存在远程代码执行的风险，建议对外部输入的EL表达式实施过滤和监测！")
                            .requestParam(Arrays.toString(args)).stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("EL Injection").methodLine(methodLine).exceptionId("8").build();
                }
            }

        }
        // Returned for an empty argument array, a missing or non-String expression, a null
        // returned expression, or no match.
        return Result.builder().needRecord(false).build();
    }

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) {
        return this.handle(method, args, null, null, methodLine, stackTraceElements);
    }
}
