/*
 * Replaces placeholders in a string: renderString substitutes ${key} markers from a caller's map,
 * and restUrl swaps each {name} marker for a random int. Both build one regex per placeholder and
 * apply replaceAll in turn.
 */
package com.lanvonix.commons.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTemplateUtil {

    /**
     * 组装 map 格式 替换字符串
     */
    public static String renderString(String str, Map<String, String> map) {
        // Each entry rewrites str before the next runs, so a value that itself contains ${other}
        // may be replaced by a later entry, depending on the map's iteration order. Values are
        // inserted literally. Example: "Hi ${name}" with name=Bob gives "Hi Bob".
        Set<Map.Entry<String, String>> sets = map.entrySet();
        String reg;
        Pattern pattern;
        Matcher matcher;
        for (Map.Entry<String, String> entry : sets) {
            reg = "\\$\\{" + entry.getKey() + "}";
            pattern = Pattern.compile(reg);
            matcher = pattern.matcher(str);
            str = matcher.replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }
        return str;
    }

    public static void main(String[] args) {
        System.out.println(restUrl("http://127.0.0.1:8080/user/get_header?id=825241648"));
    }

    /**
     * 将 String str = "http://127.0.0.1:8080/user/get_header?id={id}; 中的 {id} 替换为随机值
     */
    public static String restUrl(String str) {

        String exp = "\\{(.*?)}";
        Map<String, Integer> map = new HashMap<>();
        Pattern pattern = Pattern.compile(exp);
        Matcher matcher = pattern.matcher(str);
        // Repeated placeholders collapse to one map key, so every {id} in a URL gets the same
        // random value, which may be negative.
        while (matcher.find()) {
            String group = matcher.group();
            /**
             * group format {id1}
             */
            map.put(group, new Random().nextInt());
        }

        Set<Map.Entry<String, Integer>> sets = map.entrySet();
        String reg;
        Pattern pattern1;
        Matcher matcher1;
        for (Map.Entry<String, Integer> entry : sets) {
            //\{id1}
            reg = "\\{" + entry.getKey().replaceAll("\\{", "").replaceAll("}", "") + "}";
            pattern1 = Pattern.compile(reg);
            matcher1 = pattern1.matcher(str);
            str = matcher1.replaceAll(Matcher.quoteReplacement(String.valueOf(entry.getValue())));
        }
        return str;
    }
}
