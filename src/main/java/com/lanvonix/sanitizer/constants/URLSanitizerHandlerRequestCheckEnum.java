/*
 * Lists request parameter names with their name= forms; check returns the form of the first listed
 * name found in a request, or null.
 */
package com.lanvonix.sanitizer.constants;

/**
 * 初筛HTTP请求参数类别枚举，根据类别会有不同的进一步处理
 */
public enum URLSanitizerHandlerRequestCheckEnum {
    URL("url", "url="),
    REDIRECT("redirect", "redirect="),
    JUMP("jump", "jump="),
    LINK("link", "link="),
    TARGET("target", "target="),
    REDIRECT_URL("redirect_url", "redirect_url="),
    RETURNTO("returnTo", "returnTo="),
    FILEURL("fileurl", "fileurl="),
    GOTO("goto", "goto=");

    private String k;
    private String v;

    URLSanitizerHandlerRequestCheckEnum(String k, String v) {
        this.k = k;
        this.v = v;
    }

    /**
     * Plain substring test in declaration order, e.g. redirect=/home contains no url, so REDIRECT
     * is the first to match and redirect= comes back; a null request throws.
     */
    public static String check(String request) {
        for (URLSanitizerHandlerRequestCheckEnum value : values()) {
            if (request.contains(value.k)) {
                return value.v;
            }
        }
        return null;
    }
}
