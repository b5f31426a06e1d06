/*
 * Checks a file name against sensitive name fragments read from a classpath resource, one per
 * line, returning true when the name contains any line. The resource is reread on every call.
 */
package com.lanvonix.sanitizer.utils;

import com.lanvonix.commons.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 检查隐私文件工具类
 */
public class SecretFileCheckUtils {

    public static boolean checkSecretFile(String filename) throws IOException {
        boolean check = false;
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        InputStream resourceAsStream = classLoader.getResourceAsStream("SecretFile/secretFile.txt");
        assert resourceAsStream != null;
        InputStreamReader read = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(read);
        // A blank name skips the scan and returns false. Every line is tested even after a match;
        // for example "backup/config.bak" is flagged when a line reads "config.bak".
        if (!StringUtils.isBlank(filename)) {
            String lineTxt;
            while ((lineTxt = bufferedReader.readLine()) != null) {
                if (filename.contains(lineTxt)) {
                    check = true;
                }
            }
        }
        bufferedReader.close();
        return check;
    }

}
