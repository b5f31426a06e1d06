/*
 * Flags union-based injection. The word "union" must appear, in any case, after the first "where"
 * of the statement passed as args[0]. The scan happens only when there is at least one argument
 * and CheckSqlUtils.checkReturn accepts the non-null return value. A match prints the call stack
 * and returns a Result with needRecord true naming the method, its declaring class, the arguments
 * and the statement. Otherwise it returns needRecord false, and the dispatcher passes that result
 * back unchanged because this detector runs last.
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

public class UnionSQLSanitizerHandler {

    public static Result handle( Method method, Object[] args, Object returnArgs, Integer methodLine,  StackTraceElement[] stackTraceElements) throws SQLException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        boolean CheckReturnNull=false;
        if (args.length>0){
            if (returnArgs !=null){
                // A null return value means checkReturn is never called and the statement is never
                // scanned.
                CheckReturnNull=CheckSqlUtils.checkReturn(returnArgs);
            }
            if (CheckReturnNull==true){
                String query=null;
                //获取参数
                if (args[0] instanceof String) {
                    query= (String) args[0];
                }
                // The match of "(where).*?" ends at the first "where", so a union placed before
                // it, for example in a subquery of the select list, is not seen.
                String pattern="(where).*?";
                Pattern r = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // A non-String args[0] leaves query null, and the next lines then fail either at
                // the assert or with NullPointerException from r.matcher.
                assert query != null;
                Matcher m = r.matcher(query);
                if (m.find()){
                    String where=query.substring(m.end());
                    // The + repetition does not change whether find() succeeds. One "union"
                    // anywhere in the tail is enough; for example, "where id=-1 union select 1,2"
                    // matches.
                    String payloadpattern="(union)+";
                    Pattern regex = Pattern.compile(payloadpattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher match = regex.matcher(where);
                    if (match.find()){
                        if(stackTraceElements!=null){
                            for (StackTraceElement stackElement : stackTraceElements) {
                                System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                            }
                        }
                        // Same Result layout as the other detectors, distinguished only by
                        // exceptionName and exceptionDesc.
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("SQL执行语句中存在union联合注入语句拼接，建议对输入参数处进行union关键字过滤！"+"Bad SQL:"+query)
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("Union-based SQL Injection")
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
