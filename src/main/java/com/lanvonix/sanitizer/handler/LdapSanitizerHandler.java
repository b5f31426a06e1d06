/*
 * After an LDAP search returns, the handler finds the filter text among the call's arguments and,
 * only if the search produced at least one entry, tests that filter for wildcard-bearing compound
 * filters or empty-operator forms. Two return shapes are handled: a JNDI NamingEnumeration, and an
 * ApacheDS EntryFilteringCursor whose class is looked up reflectively. A match prints the stack to
 * standard output and returns a recorded Result. Any exception along the way is rethrown wrapped
 * in a RuntimeException.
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

import javax.naming.NamingEnumeration;

/**
 * @description： LDAP注入的处理器
 */
@Hooks(value = {
        @Hook(targetClass = "javax.naming.directory.DirContext",
                type = HookType.after,
                targetMethod = "search"),
        @Hook(targetClass = "javax.naming.directory.InitialDirContext",
                type = HookType.after,
                targetMethod = "search"),
        @Hook(targetClass = "org.apache.directory.server.core.CoreSession",
                type = HookType.after,
                targetMethod = "search"),
        @Hook(targetClass = "org.apache.directory.server.core.api.CoreSession",
                type = HookType.after,
                targetMethod = "search")
})
public class LdapSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) {
        try{
            if (args.length > 0) {
                String filterString = null;
                boolean searchResult = false;

                // JNDI case: the filter is args[1] when it is a String, and hasMore on the
                // returned enumeration tells whether the search found anything.
                if (returnArgs instanceof NamingEnumeration) {
                    if (args.length >= 2) {
                        if (args[1] instanceof String) {
                            filterString = (String) args[1];
                        }
                        if (((NamingEnumeration) returnArgs).hasMore()) {
                            searchResult = true;
                        }
                    }
                }

                // Both ApacheDS classes are resolved on every call through the context class
                // loader. If they are absent, only the JNDI case above applies.
                Class<?> cursorClass = null;
                Class<?> exprNodeClass = null;
                try {
                    cursorClass = Class.forName("org.apache.directory.server.core.filtering.EntryFilteringCursor",
                            true, Thread.currentThread().getContextClassLoader());
                    exprNodeClass = Class.forName("org.apache.directory.shared.ldap.filter.ExprNode", true,
                            Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    // If either class is missing, cursorClass ends up null, which switches off the
                    // ApacheDS branch even when the first class was found.
                    cursorClass = null;
                }
                // ApacheDS case: the filter is args[1] when it is a String, otherwise the text of
                // an ExprNode in args[2].
                if (cursorClass != null && cursorClass.isAssignableFrom(returnArgs.getClass())) {
                    if (args.length >= 2 && args[1] instanceof String) {
                        filterString = (String) args[1];
                    } else if (args.length >= 3 && exprNodeClass.isAssignableFrom(args[2].getClass())) {
                        filterString = args[2].toString();
                    }
                    // available() is called reflectively because the cursor type is only known at
                    // run time; true means the cursor holds an entry.
                    Method available = returnArgs.getClass().getMethod("available");
                    if ((Boolean) available.invoke(returnArgs)) {
                        searchResult = true;
                    }
                }
                // A search by matching attributes has no filter string to check.
                if (searchResult && filterString != null) {  //匹配是否存在特殊字符
                    // The first alternative needs an & or |, then later "(", "=", "*" and ")" in
                    // that order, so "(|(uid=*)(cn=x))" matches. The others match the literal
                    // "NUL", "&()" or "(&)". The match is case-sensitive.
                    String regex = "[&|].*\\(.*=.*\\*.*\\)|NUL|&\\(\\)|\\(&\\)";
                    Pattern r = Pattern.compile(regex);

                    Matcher m = r.matcher(filterString);

                    if (m.find()) {
                        if (stackTraceElements != null) {
                            for (StackTraceElement element : stackTraceElements) {
                                // Class and method names are printed joined with no dot between
                                // them.
                                System.out.println("at " + element.getClassName() + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
                            }
                        }
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("Ldap查询参数中包含特殊字符，可能存在Ldap恶意注入导致信息泄露，建议对特殊字符实现反斜杠转义处理！")
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("LDAP Search Injection")
                                .methodLine(vmMethodLine)
                                .exceptionId("2")
                                .build();
                    }
                }
            }
        }catch (Throwable t){
            // Checked exceptions from hasMore and the reflective calls are wrapped here as well,
            // so a failure surfaces to the hook's caller instead of being ignored.
            throw new RuntimeException(t.getMessage(), t);
        }
        return Result.builder()
                .needRecord(false)
                .build();
    }

    // This overload passes a null return value, so the JNDI branch cannot apply.
    @Override
    public Result handle(Method method, Object[] args, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return handle(method, args, null, null, vmMethodLine, stackTraceElements);
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

}
