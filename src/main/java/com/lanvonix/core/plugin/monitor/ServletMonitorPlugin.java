package com.lanvonix.core.plugin.monitor;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

/**
 * Intercepts HttpServlet's service methods: a request starts the monitoring of its thread, and the
 * outermost service call's end sends the request's report.
 */
public class ServletMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "javax.servlet.http.HttpServlet";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // Only HttpServlet itself is transformed, not its subclasses. A subclass that
                // overrides service without calling super is not seen.
                return ElementMatchers.named("javax.servlet.http.HttpServlet");
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // This matches both service overloads, which is why the advice keeps a nesting
                // count.
                return ElementMatchers.isMethod().and(ElementMatchers.named("service"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return ServletMonitorAdvice.class;
    }
}
