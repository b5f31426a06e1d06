/*
 * Flags time-based blind injection. The statement in args[0] is scanned after its first "where"
 * for an if( call that contains a sleep(...) or benchmark(...) call. The check runs only when at
 * least one argument exists and CheckSqlUtils.checkReturn accepts the non-null return value. A
 * match prints the stack and returns a Result with needRecord true carrying the method, class,
 * arguments and statement. Any other outcome returns needRecord false.
 */
package com.lanvonix.sanitizer.handler.SQL;

import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.CheckSqlUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeSQLSanitizerHandler {
    public static Result handle( Method method, Object[] args, Object returnArgs, Integer methodLine,  StackTraceElement[] stackTraceElements) throws ClassNotFoundException  {
        boolean CheckReturnNull=false;
        if (args.length>0){
            if (returnArgs !=null){
                // CheckReturnNull stays false when the return value is null, so such calls are not
                // scanned.
                CheckReturnNull=CheckSqlUtils.checkReturn(returnArgs);
            }
            if (CheckReturnNull==true){
                String query=null;
                //获取参数
                if (args[0] instanceof String) {
                    query= (String) args[0];
                }
                // Because .*? is lazy, the match ends right after the first case-insensitive
                // "where", and m.end() marks the scanned tail.
                String pattern="(where).*?";
                Pattern r = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // If args[0] is not a String, query is null, so the assert fails or r.matcher
                // throws NullPointerException.
                assert query != null;
                Matcher m = r.matcher(query);
                if (m.find()){
                    String where=query.substring(m.end());
                    // Without leading or trailing .*, find() locates "if(" anywhere in the tail.
                    // Worked example: "where id=1 and if(ascii(substr(user(),1,1))>97,sleep(5),0)"
                    // matches "if(", then "sleep(5)", then the closing ")". A sleep(...) that is
                    // not inside an if( call does not match.
                    String payloadpattern="if\\(.*(sleep\\(.*\\)|benchmark\\(.*\\)).*\\)";
                    Pattern regex = Pattern.compile(payloadpattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher match = regex.matcher(where);
                    if (match.find()){
                        if(stackTraceElements!=null){
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        // The description embeds the full statement after "Bad SQL:", and
                        // exceptionId "9" is shared with the other SQL detectors.
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("SQL执行语句处存在时间盲注缺陷，正在通过时间延迟来获取敏感信息，建议对sleep等关键字进行过滤！"+"Bad SQL:"+query)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Time-based Blind SQL Injection")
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
