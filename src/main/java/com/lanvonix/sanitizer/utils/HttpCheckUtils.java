package com.lanvonix.sanitizer.utils;

/**
 * 检查url开头是否含有http协议
 */
public final class HttpCheckUtils {

    /**
     * 检查URL开头是否没有http
     * @param url the URL
     * @return 非空且不以http、https或www开头时为true
     */
    public static boolean isNoHttp(String url) {
        // An empty string gives false.
        if (url.length() > 0) {
            if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("www")) {
                return true;
            }
        }
        return false;
    }
}
