/*
 * Extracts the lower-cased host of a URL string, returning a fixed message when no host can be
 * parsed and null on a syntax error.
 */
package com.lanvonix.sanitizer.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 检查Host工具类
 */
public class CheckHostUtils {

    public static String getHost(String url) {
        try {
            // 跳转URL没有指定协议时，手动补上协议以便解析
            String prourl = url;
            // Without a scheme, "example.com/a" parses as a bare path with no host; prefixing
            // gives host "example.com".
            if (!url.contains("://")) {
                prourl = "http://" + url;
            }

            URI uri = new URI(prourl);
            String host = uri.getHost();

            // 如果host为null，说明此处URL有问题，无法解析Host
            if (host == null) {
                return "跳转URL不合法，无法解析域名，建议检查该URL";
            }

            return host.toLowerCase();
        } catch (URISyntaxException ignored) {}

        return null;
    }
}
