package com.lanvonix.commons.utils;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or a string of length 0; whitespace is not empty.
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * True for null, empty or a string made only of whitespace.
     */
    public static boolean isBlank(final CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * False for null, empty or whitespace-only input.
     */
    public static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * Reverses the characters; null gives null.
     */
    public static String reverse(final String str) {
        if (str == null) {
            return null;
        }
        // StringBuilder.reverse keeps surrogate pairs in order, so characters outside the BMP
        // survive.
        return new StringBuilder(str).reverse().toString();
    }

    /**
     * Text after the first occurrence of the separator, e.g. ("fastjson-1.2.68", "fastjson-")
     * gives "1.2.68". An empty input gives itself, a null separator or one not found gives "".
     */
    public static String substringAfter(final String str, final String separator) {
        // Both null and "" come back unchanged, so null in gives null out.
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return "";
        }
        final int pos = str.indexOf(separator);
        if (pos < 0) {
            return "";
        }
        // Only the first occurrence counts: ("a-b-c", "-") gives "b-c". An empty separator matches
        // at 0 and gives the whole string.
        return str.substring(pos + separator.length());
    }
}
