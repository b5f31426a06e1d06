/*
 * Flags stacked-query injection, where a second statement is chained after a semicolon. The SQL
 * text comes from args[0], and only the part after its first "where" is examined, for a semicolon
 * followed by optional whitespace and one of update, select, insert or delete. The check runs only
 * when there is at least one argument and CheckSqlUtils.checkReturn accepts the non-null return
 * value. A match prints the stack and returns a Result with needRecord true describing the
 * statement. Every other path returns needRecord false.
 */
package com.lanvonix.sanitizer.handler.SQL;

import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.CheckSqlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StackSQLSanitizerHandler {

    public static Result handle( Method method,  Object[] args, Object returnArgs , Integer methodLine,  StackTraceElement[] stackTraceElements) throws  SQLException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        boolean CheckReturnNull=false;
        if (args.length>0){
            if (returnArgs !=null){
                // A null return value skips this call, so CheckReturnNull stays false and no scan
                // happens.
                CheckReturnNull=CheckSqlUtils.checkReturn(returnArgs);
            }
            if (CheckReturnNull==true){
                String query=null;
                //获取参数
                if (args[0] instanceof String) {
                    query= (String) args[0];
                }
                // 符合;
                String pattern="(where).*?";
                Pattern r = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // A non-String args[0] leaves query null, which fails the assert or, with
                // assertions disabled, makes r.matcher throw NullPointerException.
                assert query != null;
                Matcher m = r.matcher(query);
                if (m.find()){
                    String where=query.substring(m.end());
                    // Worked example: "where id=1; delete from users" leaves " id=1; delete from
                    // users", which matches through "; delete". Only these four verbs count after
                    // the semicolon, and any amount of whitespace, including none, may separate
                    // them.
                    String payloadpattern=".*(;\\s*(update|select|insert|delete)).*";
                    Pattern regex = Pattern.compile(payloadpattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher match = regex.matcher(where);
                    if (match.find()){
                        if(stackTraceElements!=null){
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        // Built like the other detectors' results, with exceptionId "9" and a
                        // stacked-queries name and description.
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("SQL执行语句处存在堆叠注入，可通过[;]结束符注入执行多条SQL语句，建议对输入参数处的分号进行过滤！"+"Bad SQL:"+query)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Stacked Queries SQL Injection")
                                .methodLine(methodLine)
                                .exceptionId("9")
                                .build();
                    }
                }
            }
        }
        return Result.builder()
                .needRecord(false)
                .build();
    }
}
