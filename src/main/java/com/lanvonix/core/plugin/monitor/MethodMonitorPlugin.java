/*
 * Selects every method of the classes whose names start with the configured scan prefix and pairs
 * them with MethodMonitorAdvice, so an exception leaving such a method can be recorded for the
 * monitored request.
 */
package com.lanvonix.core.plugin.monitor;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.config.ArgumentsConfig;

/**
 * Intercepts the methods of the classes under the scan package, so that an exception thrown out
 * of one is recorded.
 */
public class MethodMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "method";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // The prefix is read when the matcher is built, so ArgumentsConfig.arguments must
                // be set first; it is a plain prefix test, so a prefix com.app also takes
                // com.application.Foo.
                return ElementMatchers.nameStartsWith(ArgumentsConfig.arguments.getScan());
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.isMethod();
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return MethodMonitorAdvice.class;
    }
}
