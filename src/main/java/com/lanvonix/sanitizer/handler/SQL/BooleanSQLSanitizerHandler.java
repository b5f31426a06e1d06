/*
 * Flags a SQL statement as boolean-based blind injection. The statement text comes from args[0],
 * and only the part after its first "where" is checked. That part must hold "or"/"and", a single
 * space, a string function call and a comparison operator, or a parenthesised count subquery over
 * information_schema followed by a comparison. The check runs only when there is at least one
 * argument and CheckSqlUtils.checkReturn accepts the non-null return value. On a match, the call
 * stack is printed and a Result with needRecord true is returned; otherwise the Result has
 * needRecord false.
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

public class BooleanSQLSanitizerHandler {

    public static Result handle(Method method, Object[] args, Object returnArgs, Integer methodLine, StackTraceElement[] stackTraceElements) throws SQLException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        boolean CheckReturnNull=false;
        if (args.length>0){
            if (returnArgs !=null){
                // A null return value leaves the flag false, so a call that returned nothing is
                // never inspected by this detector.
                CheckReturnNull=CheckSqlUtils.checkReturn(returnArgs);
            }
            if (CheckReturnNull==true){
                String query=null;
                //获取参数
                if (args[0] instanceof String) {
                    query= (String) args[0];
                }

                // The lazy .*? matches zero characters, so m.end() falls right after the first
                // case-insensitive "where". The select list and table names before it are never
                // scanned.
                String pattern="(where).*?";
                Pattern r = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // When args[0] is not a String, query stays null. The assert then fails if
                // assertions are on; if they are off, r.matcher(null) throws NullPointerException.
                assert query != null;
                Matcher m = r.matcher(query);
                if (m.find()){
                    String where=query.substring(m.end());
                    // Worked example: for "select * from t where id=1 and
                    // ascii(substr(pwd,1,1))>97", the tail matches through "and ascii(", then
                    // "substr(pwd,1,1)" and ")", then ">". Exactly one space must separate the
                    // keyword from the function name.
                    String payloadpattern=".*(((or|and) (Ascii|Length|mid|substr|substring|left|ord)\\(.*\\)([<>=]))|(\\(select count\\(.*\\) from information_schema\\..* where.*\\)([<>=]))).*";
                    Pattern regex = Pattern.compile(payloadpattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher match = regex.matcher(where);
                    if (match.find()){
                        if(stackTraceElements!=null){
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        // Every detector in this package uses exceptionId "9", so exceptionName
                        // and exceptionDesc are what tell the kinds apart. The full statement is
                        // appended after "Bad SQL:".
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("SQL执行语句处存在布尔盲注缺陷，正在通过相关函数获取敏感信息，建议对length、substr等危险函数进行过滤监测！"+"Bad SQL:"+query)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Boolean-based Blind SQL Injection")
                                .methodLine(methodLine)
                                .exceptionId("9")
                                .build();
                    }
                }

            }

        }
        // Reached when there are no arguments, the return check fails, no "where" appears, or the
        // tail does not match.
        return Result.builder()
                .needRecord(false)
                .build();
    }
}
