/*
 * Examines expressions passed to Spring's parseExpression after parsing and records those that
 * reach for runtime execution, system properties, reflective class loading or a script engine. The
 * after-hook variant loads Spring's Expression type through the thread's context class loader. It
 * accepts the call only when the result is an Expression and the first argument is a String, then
 * runs one pattern on that string and fills a Result on a match. Any failure, including a missing
 * Spring class, is rethrown as an unchecked exception. The other two variants return null.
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
 * SPEL表达式注入
 */

@Hooks({
        @Hook(type = HookType.after, targetMethod = "parseExpression", targetClass = "org.springframework.expression.common.TemplateAwareExpressionParser"),
        @Hook(type = HookType.after, targetMethod = "parseExpression", targetClass = "org.springframework.expression.ExpressionParser"),
})
public class SpelInjectionSanitizerHandler implements SanitizerHandler {
    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) {

        try {
            // 检查 parseExpression 方法中的第一个参数是否存在已知的 EL 注入字符序列
            if (args.length > 0) {
                // 先检查返回值对象的类型，判断是否是Spring的Expression解析对象
                String expression = null;
                boolean CheckReturnNull = false;
                Class<?> SpelClass;

                // 判断返回值是否为Spel表达式解析对象. The expression is only matched against the
                // pattern below; it is never evaluated here.
                SpelClass = Class.forName("org.springframework.expression.Expression", true, Thread.currentThread().getContextClassLoader());
                // A null returnArgs makes getClass throw here, and the catch below rethrows that
                // as a RuntimeException.
                if (SpelClass.isAssignableFrom(returnArgs.getClass()) && args[0] instanceof String) {
                    expression = (String) args[0];
                    CheckReturnNull = true;
                }

                // Each alternative needs a dot in front, so
                // "T(java.lang.Runtime).getRuntime().exec('id')" matches through
                // ".getRuntime().exec('id')", while "getProperty('x')" with no leading dot does
                // not.
                String pattern = ".*\\.((getRuntime\\(\\)\\.exec\\(.*?\\))|(getProperty\\(.*\\))|((getClass\\(\\)|class\\.getSuperclass\\(\\)\\.class)\\.forName\\(.*?\\))|getEngineByName\\(.*?\\)\\.eval\\(.*?\\)).*";
                Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);


                // The pattern is compiled on every call but applied only to an accepted String
                // expression.
                if (CheckReturnNull) {
                    Matcher m = r.matcher(expression);
                    if (m.find()) {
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
                                .exceptionDesc("用户可控输入的Spel表达式中可能存在远程代码执行的风险，建议对外部输入的EL表达式实施过滤和监测！")
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("SPEL Injection")
                                .methodLine(methodLine)
                                .exceptionId("8")
                                .build();
                    }
                }
            }
        } catch (Throwable t) {
            // Wraps every failure, including checked ones from Class.forName, and keeps the
            // original as the cause.
            throw new RuntimeException(t.getMessage(), t);
        }
        // Reached when there are no arguments, the result is not an Expression, the first argument
        // is not a String, or nothing matched.
        return Result.builder().needRecord(false).build();
    }


    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Before-hook calls are not examined and get null instead of a Result.
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
