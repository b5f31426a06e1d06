/*
 * Handles each completed javax.naming.Context.lookup call by running two static checks in
 * sequence. The LDAP check runs first, and its Result is returned if it is marked for recording.
 * Otherwise the RMI check's Result is returned, flagged or not. The other two overloads return
 * null.
 */
package com.lanvonix.sanitizer.handler.JNDI;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

/**
 * 调用JNDI时，参数中存在恶意LDAP或RMI对象，导致远程代码执行或者目录信息泄露
 */
@Hooks(@Hook(type = HookType.after, targetMethod = "lookup", targetClass = "javax.naming.Context"))
public class JNDISanitizerHandler implements SanitizerHandler{
    @Override
    public Result handle(Method method, Object[] args, Object ReturnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) throws ClassNotFoundException{
        try{
            Result result = LDAPSanitizerHandler.handle(method,args,ReturnArgs,methodLine,stackTraceElements);
            if (result.getNeedRecord()) return result;
            result = RMISanitizerHandler.handle(method,args,ReturnArgs,methodLine,stackTraceElements);
            return result;
        }catch (Throwable t){
            // Any failure inside either check is rethrown as a RuntimeException with the same
            // message and cause. For example, a null args array makes args.length throw there.
            throw new RuntimeException(t.getMessage(), t);
        }
    }


    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) {
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object ReturnArgs, Throwable throwable, Integer methodLine,
                         StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }
}
