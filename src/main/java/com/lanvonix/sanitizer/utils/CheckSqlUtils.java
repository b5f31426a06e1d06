/*
 * Decides whether an object returned from a SQL call counts as an expected result: a ResultSet,
 * Boolean true, or any Integer or Long. Anything else, including Boolean false, yields false.
 */
package com.lanvonix.sanitizer.utils;

/**
 * 检查sql相关工具类
 */
public class CheckSqlUtils {

    /**
     * 检查sql的返回结果是否是期望的返回结果
     */
    public static Boolean checkReturn(Object args) throws ClassNotFoundException {
        boolean flag = false;

        // 通过系统类加载器加载ResultSet类型
        Class<?> resultSetClass = ClassLoader.getSystemClassLoader().loadClass("java.sql.ResultSet");

        // 返回结果集时视为符合预期
        if (resultSetClass.isAssignableFrom(args.getClass())) {
            flag = true;
        }

        // 如果不是资源类型、判断其返回值是否为true
        else if (args instanceof Boolean) {
            if ((Boolean) args) {
                flag = true;
            }
        }

        // 返回int或long类型的结果时同样视为符合预期
        else if (args instanceof Integer) {
            flag = true;
        }
        else if (args instanceof Long) {
            flag = true;
        }

        return flag;
    }
}
