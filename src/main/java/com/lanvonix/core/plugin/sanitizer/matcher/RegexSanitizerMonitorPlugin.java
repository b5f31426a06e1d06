/*
 * Selects regex compilation and matching methods on java.util.regex.Pattern and its subtypes for
 * RegexSanitizerAdvice. The method matcher combines a whole-name test with a substring test, so it
 * reaches the method named matches and every method whose name contains compile.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.RegexSanitizerAdvice;

public class RegexSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "regex";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("java.util.regex.Pattern"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("matches").or(
                                ElementMatchers.nameContains("compile"))
                        );
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return RegexSanitizerAdvice.class;
    }
}
