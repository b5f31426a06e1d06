/*
 * Selects getValue on ognl.Ognl, and on any subtype, for OgnlSanitizerAdvice. The plugin keeps no
 * fields and returns a fresh matcher pair on each buildInterceptMatcher call.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.OgnlSanitizerAdvice;

public class OgnlSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // hasSuperType includes ognl.Ognl itself, so the methods it declares are covered,
                // not only those of subclasses.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("ognl.Ognl"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Any overload named getValue qualifies, because arguments are not constrained;
                // longer names that merely start with getValue do not, since the whole name must
                // match.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("getValue"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return OgnlSanitizerAdvice.class;
    }
}
