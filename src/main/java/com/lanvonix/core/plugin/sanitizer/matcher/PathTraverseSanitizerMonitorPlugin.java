/*
 * Selects methods that read a file or resource by path on Class and on Files, handing them to
 * PathTraverseSanitizerAdvice. The type and method matchers are independent, so any listed name is
 * accepted on either type where it is declared, for example getResourceAsStream on Class and
 * readAllBytes on Files.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.PathTraverseSanitizerAdvice;

public class PathTraverseSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "files";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // hasSuperType is applied to both names at once, so a type qualifies when it, or
                // any of its supertypes, is Class or Files.
                return ElementMatchers.hasSuperType(
                        ElementMatchers.nameMatches("java.lang.Class")
                                .or(ElementMatchers.nameMatches("java.nio.file.Files"))
                );
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // The five whole-name alternatives are grouped inside one or before the and, so
                // isMethod applies to every one of them; for example Files.readString and
                // Files.newInputStream pass, while Files.lines does not.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("getResourceAsStream")
                                .or(ElementMatchers.nameMatches("readString"))
                                .or(ElementMatchers.nameMatches("readAllLines"))
                                .or(ElementMatchers.nameMatches("newInputStream"))
                                .or(ElementMatchers.nameMatches("readAllBytes")));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return PathTraverseSanitizerAdvice.class;
    }
}
