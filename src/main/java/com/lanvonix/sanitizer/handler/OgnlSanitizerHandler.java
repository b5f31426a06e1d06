/*
 * After Ognl.getValue returns, the handler reports the expression only when the evaluation's
 * return value is a Process and the expression text matches a pattern for Runtime exec, forName
 * class loading, script-engine eval or ProcessBuilder start. The two conditions must both hold: a
 * matching expression that returned something else is not reported.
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
 * @description： OGNL注入的处理器
 */
@Hooks(value = {
        @Hook(targetClass = "ognl.Ognl",
                type = HookType.after,
                targetMethod = "getValue")
})
public class OgnlSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) {
        if (args.length > 0) {
            // The expression is taken from args[0] through toString, so a compiled expression
            // object is checked through its text form.
            String expression = args[0].toString();
            // A Process as the return value shows that the evaluation started an operating system
            // process.
            boolean runable = returnArgs instanceof Process;

            //匹配执行命令、反射加载类、脚本引擎求值及ProcessBuilder启动进程的表达式
            String runableRegex = ".*((getRuntime\\(\\)\\.exec\\(.*?\\))|((getClass\\(\\)|class\\.getSuperclass\\(\\)\\.class)\\.forName\\(.*?\\))|getEngineByName\\(.*?\\)\\.eval\\(.*?\\)|ProcessBuilder\\(.*\\)\\.start).*";
            // DOTALL and the surrounding .* let expressions spanning lines match, and
            // CASE_INSENSITIVE accepts "GETRUNTIME()" as well; e.g.
            // "@java.lang.Runtime@getRuntime().exec('id')" hits the first alternative.
            Pattern r = Pattern.compile(runableRegex, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

            if (runable){
                Matcher m = r.matcher(expression);
                if (m.find()) {
                    if (stackTraceElements != null) {
                        for (StackTraceElement element : stackTraceElements) {
                            System.out.println("at " + element.getClassName() + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
                        }
                    }
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("用户可控输入的OGNL表达式中可能存在远程代码执行的风险，建议对外部输入的表达式实施过滤和监测！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("Expression Language Injection")
                            .methodLine(vmMethodLine)
                            .exceptionId("8")
                            .build();
                }
            }
        }
        return Result.builder()
                .needRecord(false)
                .build();
    }

    // returnArgs is null here, so runable is false and this overload never reports anything.
    @Override
    public Result handle(Method method, Object[] args, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return handle(method, args, null, null, vmMethodLine, stackTraceElements);
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

}
