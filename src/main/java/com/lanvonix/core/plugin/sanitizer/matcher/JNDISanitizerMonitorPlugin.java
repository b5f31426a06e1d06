/*
 * Selects the lookup methods of every type implementing javax.naming.Context, directly or through
 * a super type, and pairs them with JNDISanitizerAdvice.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.JNDISanitizerAdvice;

/**
 * Routes the lookups of every javax.naming.Context to JNDISanitizerAdvice.
 */
public class JNDISanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "javax.naming.Context";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // hasSuperType walks the type hierarchy, so InitialContext and any other Context
                // implementation in a loaded class are transformed.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("javax.naming.Context"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // With no argument filter, both lookup(String) and lookup(Name) are hooked; the
                // full-name match leaves lookupLink out.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("lookup"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return JNDISanitizerAdvice.class;
    }
}
