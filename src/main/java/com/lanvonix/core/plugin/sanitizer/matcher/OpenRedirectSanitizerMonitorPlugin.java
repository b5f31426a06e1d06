/*
 * Selects sendRedirect on every HttpServletResponse implementation and pairs it with
 * OpenRedirectSanitizerAdvice, whose enter advice runs before the redirect is issued.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.OpenRedirectSanitizerAdvice;

/**
 * Routes HttpServletResponse.sendRedirect(String) to OpenRedirectSanitizerAdvice, before the
 * redirect is sent.
 */
public class OpenRedirectSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "javax.servlet.http.HttpServletResponse";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // Matches through the type hierarchy, so response wrappers and container response
                // classes implementing the interface are transformed too.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("javax.servlet.http.HttpServletResponse"));
            }

            // SanitizerGuard.enter looks each target up in BaseAdvice.filterMap under the target
            // joined to the method name, so target T gives key T&sendRedirect; overloads with more
            // arguments fail takesArguments and are not hooked.
            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // The handler reads the location from the single String argument.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("sendRedirect"))
                        .and(ElementMatchers.takesArguments(String.class));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return OpenRedirectSanitizerAdvice.class;
    }
}
