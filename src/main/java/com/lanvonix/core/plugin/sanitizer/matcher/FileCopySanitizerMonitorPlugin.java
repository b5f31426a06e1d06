/*
 * Picks out the copy and move methods of java.nio.file.Files, and of any subtype, for
 * FileCopySanitizerAdvice. The two names are grouped in one or before being combined with
 * isMethod, so constructors and type initializers are excluded.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FileCopySanitizerAdvice;

public class FileCopySanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "java.nio.file.Files";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("java.nio.file.Files"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("copy").or(
                                ElementMatchers.nameMatches("move")));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FileCopySanitizerAdvice.class;
    }
}
