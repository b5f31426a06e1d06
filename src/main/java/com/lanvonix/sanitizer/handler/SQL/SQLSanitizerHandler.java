/*
 * Runs after the listed java.sql.Statement methods and chains six injection detectors over the
 * same call. Five of them receive the return value and one receives the thrown failure. They are
 * tried in a fixed order, common first and union last, and the first Result with needRecord true
 * is returned. A statement matching several patterns is therefore reported under the earliest
 * detector. The two other interface overloads do no checking and return null.
 */
package com.lanvonix.sanitizer.handler.SQL;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.sql.SQLException;

/**
 * Each of these Statement methods takes the SQL text as its first parameter, which is where every
 * detector reads the statement from args[0].
 */
@Hooks(value = {
        @Hook(type = HookType.after, targetClass = "java.sql.Statement", targetMethod = "execute"),
        @Hook(type = HookType.after, targetClass = "java.sql.Statement", targetMethod = "executeLargeUpdate"),
        @Hook(type = HookType.after, targetClass = "java.sql.Statement", targetMethod = "executeQuery"),
        @Hook(type = HookType.after, targetClass = "java.sql.Statement", targetMethod = "executeUpdate"),
})
public class SQLSanitizerHandler implements SanitizerHandler {


    // The order is the priority. For example, a tail that matches both the generic digit-equals
    // pattern and the union pattern is reported as "SQL Injection", because the common detector
    // runs first.
    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackParams) throws ClassNotFoundException, SQLException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        Result result;
        //CommonSQL
        result=CommonSQLSanitizerHandler.handle(method, args, returnArgs, methodLine, stackParams);
        if (result.getNeedRecord()){
            return result;
        }
        //BooleanSQL
        result= BooleanSQLSanitizerHandler.handle(method, args, returnArgs, methodLine, stackParams);
        if (result.getNeedRecord()){
            return result;
        }
        //ErrorSQL
        result= ErrorSQLSanitizerHandler.handle(method, args, throwable, methodLine, stackParams);
        if (result.getNeedRecord()){
            return result;
        }
        //StackSQL
        result= StackSQLSanitizerHandler.handle(method, args, returnArgs, methodLine, stackParams);
        if (result.getNeedRecord()){
            return result;
        }
        //TimeSQL
        result= TimeSQLSanitizerHandler.handle(method, args, returnArgs, methodLine, stackParams);
        if (result.getNeedRecord()){
            return result;
        }
        //UnionSQL
        result= UnionSQLSanitizerHandler.handle(method, args, returnArgs, methodLine, stackParams);
        return result;
    }




    // 以下为不需要的方法 只是实现以下接口
    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackParams) {
        // Returns null rather than a Result, so a caller reaching this overload has no needRecord
        // flag to read.
        return null;
    }

    @Override
    public Result handle(String ClassName , String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine,  StackTraceElement[] stackParams) throws URISyntaxException, IOException {
        return null;
    }
}
