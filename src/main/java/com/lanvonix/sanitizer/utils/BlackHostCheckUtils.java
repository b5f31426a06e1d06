/*
 * Loads a host blacklist from a classpath text file into a Bloom filter once, when the class
 * initializes, and then answers membership queries against it. A true result means the string may
 * be listed, with about 0.1% false positives at the sized capacity; false means it was never
 * added.
 */
package com.lanvonix.sanitizer.utils;

import lanvonix.google.common.hash.BloomFilter;
import lanvonix.google.common.hash.Funnels;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 布隆过滤黑名单检查
 */
public class BlackHostCheckUtils {

    private static final BloomFilter<String> filter;

    private static final String BLACK_HOST_PATH = "BlackHost/blackhosts.txt";

    static {
        // 大约 66w
        filter = BloomFilter.create(
                Funnels.stringFunnel(Charset.defaultCharset()), 660000, 0.001);

        // Each line is trimmed before insertion, so callers must pass trimmed host strings to
        // check for them to match.
        try (InputStream resourceAsStream = ClassLoader.getSystemClassLoader()
                .getResourceAsStream(BLACK_HOST_PATH);
             InputStreamReader read = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(read)) {
            String lineTxt;
            while ((lineTxt = bufferedReader.readLine()) != null) {
                filter.put(lineTxt.trim());
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean check(String url) {
        return filter.mightContain(url);
    }
}
