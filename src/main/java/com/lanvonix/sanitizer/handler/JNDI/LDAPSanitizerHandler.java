package com.lanvonix.sanitizer.handler.JNDI;

import com.lanvonix.sanitizer.model.Result;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 调用JNDI时，参数中存在恶意LDAP对象，导致远程代码执行或者目录信息泄露
 */

public class LDAPSanitizerHandler{
    public static Result handle(Method method, Object[] args, Object ReturnArgs, Integer methodLine,
                                StackTraceElement[] stackTraceElements) {
        // An empty argument array returns needRecord false without inspecting anything.
        if (args.length > 0) {
            String name = null;
            if (args[0] instanceof String) {
                name = (String) args[0];
            }
            // A null or Boolean return value is never recorded, even if the name contains the
            // marker.
            if (ReturnArgs == null || ReturnArgs instanceof Boolean) {
                return Result.builder().needRecord(false).build();
            }
            String LDAP_MARKER = "ldap://";
            if (name != null && name.contains(LDAP_MARKER)) {
                if (stackTraceElements != null) {
                    for (StackTraceElement stackElement : stackTraceElements) {
                        System.out.println("at " + stackElement.getClassName() +
                                stackElement.getMethodName() +
                                "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                    }
                }
                // Shares exception id "3" with the RMI handler; exceptionName tells the two apart.
                return Result.builder()
                        .needRecord(true)
                        .exceptionMethod(method.getName())
                        .exceptionClass(method.getDeclaringClass().getName())
                        .exceptionDesc("JNDI远程访问参数中存在恶意LDAP对象，会导致远程代码执行或目录信息泄露，建议使用JNDI查找时对远程URL对象设置白名单！")
                        .requestParam(Arrays.toString(args))
                        .stackInfo(Arrays.toString(stackTraceElements))
                        .exceptionName("JNDI LDAP Injection")
                        .methodLine(methodLine)
                        .exceptionId("3")
                        .build();
            }
        }
        return Result.builder().needRecord(false).build();
    }

}
