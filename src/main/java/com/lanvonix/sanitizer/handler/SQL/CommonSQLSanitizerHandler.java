/*
 * Flags a SQL statement as generic injection. The text after the first "where" in args[0] is
 * checked for percent-encoded quote or semicolon sequences, or for an "or"/"and" followed by a
 * digit, an equals sign and another digit. The check is gated on a non-empty argument array and on
 * CheckSqlUtils.checkReturn accepting the non-null return value. A match prints the stack and
 * yields a Result with needRecord true and the statement in its description. Anything else yields
 * needRecord false.
 */
package com.lanvonix.sanitizer.handler.SQL;

import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.CheckSqlUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonSQLSanitizerHandler {


    public static Result handle( Method method, Object[] args, Object returnArgs, Integer methodLine,  StackTraceElement[] stackTraceElements) throws ClassNotFoundException {
        boolean CheckReturnNull=false;
        if (args.length>0){
            if (returnArgs !=null){
                // Without a non-null return value, CheckReturnNull stays false and the method
                // falls straight through to the needRecord false result.
                CheckReturnNull=CheckSqlUtils.checkReturn(returnArgs);
            }

            if (CheckReturnNull==true){
                String query=null;
                //获取参数
                if (args[0] instanceof String) {
                    query= (String) args[0];
                }
                // 符合’ %27 字符
                // ; %3b 字符
                // or和and后跟一系列的字符然后是一个等号(and 3 = 3)
                // %22 字符

                String pattern="(where).*?";
                // Only the first "where" matters, because the lazy .*? ends the match immediately
                // after it and m.end() marks where the scanned tail begins.
                Pattern r = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // A non-String args[0] leaves query null. That trips the assert, or, with
                // assertions off, makes r.matcher throw NullPointerException.
                assert query != null;
                Matcher m = r.matcher(query);
                if (m.find()){
                    String where=query.substring(m.end());
                    // Case-insensitive, so "%3b" and "%3B" both match. Worked example: for "where
                    // id=5 and 3=3", the tail " id=5 and 3=3" matches the third branch through
                    // "and", "3", "=", "3". The digit before the equals sign must come after the
                    // keyword.
                    String payloadpattern=".*((%27)|(%3B)|((or|and).*[0-9]+.*=.*[0-9]+.*)|(%22)).*";
                    Pattern regex = Pattern.compile(payloadpattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher match = regex.matcher(where);
                    if (match.find()){
                        if(stackTraceElements!=null){
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        // Same Result shape and exceptionId as the other detectors; only the name
                        // and description differ.
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("SQL执行语句中存在拼接的特殊字符或结构，可能存在SQL注入风险，建议对输入参数进行校验或者使用SQL参数化查询！"+"Bad SQL:"+query)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("SQL Injection")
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
