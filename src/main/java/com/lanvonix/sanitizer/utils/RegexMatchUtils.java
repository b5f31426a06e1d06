package com.lanvonix.sanitizer.utils;

import java.util.regex.Pattern;

/**
 * XSS 关键字匹配：脚本类标签、on 事件属性、javascript:/vbscript: 等伪协议
 */
public class RegexMatchUtils {

    /**
     * Case-insensitive alternatives, each a sign of markup or script injection:
     * an opening or closing tag that runs or embeds content (e.g. "&lt;script", "&lt;/iframe");
     * an event handler attribute of a known event followed by '=' (e.g. "onerror=", "onload =");
     * a script pseudo-protocol ("javascript:", "vbscript:", "livescript:", "data:text/html");
     * a CSS expression ("expression("). Plain words such as "one", "online" or "description" do
     * not match, since an event name and '=' are required.
     */
    private static final Pattern XSS = Pattern.compile(
            "<\\s*/?\\s*(script|iframe|frame|frameset|object|embed|applet|svg|math|meta|base|link|style)\\b"
                    + "|\\bon(abort|animation\\w*|auxclick|before\\w*|blur|canplay\\w*|change|click|contextmenu"
                    + "|copy|cut|dblclick|drag\\w*|drop|ended|error|focus\\w*|hashchange|input|invalid|key\\w*"
                    + "|load\\w*|message|mouse\\w*|paste|pause|play\\w*|pointer\\w*|popstate|progress|reset"
                    + "|resize|scroll|search|select\\w*|show|start|submit|toggle|touch\\w*|transition\\w*"
                    + "|unload|wheel)\\s*="
                    + "|\\b(javascript|vbscript|livescript)\\s*:"
                    + "|\\bdata\\s*:\\s*text/html"
                    + "|\\bexpression\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    /**
     * True when the value contains any XSS sign above; null gives false.
     */
    public static boolean isMatch(String value) {
        // find() looks for a hit anywhere in the value, so "x<script" counts; matches() would need
        // the whole value to be one sign. The Pattern is compiled once and shared across threads,
        // and each call gets its own Matcher.
        return value != null && XSS.matcher(value).find();
    }
}
