/*
 * Flags error-based SQL injection. Unlike the other detectors, it is gated on the failure the
 * hooked call raised rather than on its return value. When there is at least one argument and the
 * throwable is a SQLException or its text contains "XPATH syntax error", the tail after the first
 * "where" in args[0] is scanned. The scan looks for "or"/"and"/"union" followed by an
 * error-producing function call, or by a count/floor/group by construct. A match prints a header
 * line plus the stack and returns a Result with needRecord true; otherwise needRecord is false.
 */
package com.lanvonix.sanitizer.handler.SQL;

import com.lanvonix.sanitizer.model.Result;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorSQLSanitizerHandler {

    public static Result handle( Method method, Object[] args, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException {
        boolean CheckReturnNull=false;
        if (args.length>0){
            // A null throwable means the call completed normally, so this detector never inspects
            // statements that did not fail.
            if (throwable !=null){

                // Any SQLException qualifies. Other throwables qualify only if their toString()
                // contains the exact, case-sensitive text "XPATH syntax error".
                if (throwable instanceof  SQLException || throwable.toString().contains("XPATH syntax error")){
                    CheckReturnNull=true;
                }
            }


            if (CheckReturnNull==true){
                String query=null;
                //获取参数
                if (args[0] instanceof String) {
                    query= (String) args[0];
                }
                // The lazy .*? makes the match end right after the first case-insensitive "where",
                // so m.end() is the start of the scanned tail.
                String pattern="(where).*?";
                Pattern r = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // If args[0] is not a String, query is null here. The assert fails when enabled;
                // otherwise the matcher call throws NullPointerException.
                assert query != null;
                Matcher m = r.matcher(query);
                if (m.find()){
                    String where=query.substring(m.end());
                    // Worked example: "where id=1 and extractvalue(1,concat(0x7e,version()))"
                    // matches through "and", then "extractvalue(" up to the last ")". Unlike the
                    // boolean detector, any text may sit between the keyword and the function
                    // name. The second branch needs count(...), floor(...) and "group by" in that
                    // order.
                    String payloadpattern=".*((or|and|union).*(((extractvalue|updatexml|geometrycollection|multipoint|polygon|multipolygon|linestring|multilinestring|exp|GTID_SUBTRACT|GTID_SUBSET|NAME_CONST|ST_LatFromGeoHash|ST_LongFromGeoHash)\\(.*\\))|(count\\(.*\\).*floor\\(.*\\).*group by.*))).*";
                    Pattern regex = Pattern.compile(payloadpattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher match = regex.matcher(where);
                    if (match.find()){
                        if(stackTraceElements!=null){
                            // The header line is printed only when a stack is present, together
                            // with the frames below it.
                            System.out.println("Error-based SQL Injection");
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("SQL执行语句中存在报错注入缺陷，正在通过相关报错函数获取敏感信息，建议对相关报错函数进行过滤！"+"Bad SQL:"+query)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Error-based SQL Injection")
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
