/*
 * Reports whether a value contains any keyword from an array, stopping at the first hit.
 */
package com.lanvonix.sanitizer.utils;

import com.lanvonix.commons.utils.StringUtils;

/**
 * 判断过滤的关键字中是否存在指定的字符串
 */
public class CheckIfExistUtils {

    /**
     * 判断指定的字符串是否包含待检查的字符串数组中的任意一个元素
     * @param value 待判断的字符串
     * @param keywords 检查字符串数组
     * @return 是否包含
     */
    public static boolean anyMatch(String value, String[] keywords) {
        boolean flag = false;
        for (String s : keywords) {
            // Blank entries are skipped so they never count as a match.
            if (StringUtils.isNotBlank(s)) {
                if (value.contains(s)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
}
