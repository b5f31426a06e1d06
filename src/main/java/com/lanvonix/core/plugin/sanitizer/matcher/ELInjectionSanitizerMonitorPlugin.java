/*
 * Selects expression-creating methods on EL and Spring expression factory types, and on the types
 * below them, for ELInjectionSanitizerAdvice. Each call to buildInterceptMatcher builds the type
 * and method matchers fresh, and the anonymous InterceptMatcher holds no state.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.ELInjectionSanitizerAdvice;

public class ELInjectionSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // Both names are joined before hasSuperType is applied, so a type qualifies when
                // it or any supertype is named javax.el.ExpressionFactory or
                // org.springframework.expression.ExpressionFactory.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("javax.el.ExpressionFactory")
                        .or(ElementMatchers.nameMatches("org.springframework.expression.ExpressionFactory")));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Accepts the names createValueExpression, createMethodExpression and
                // parseExpression, each tested as a whole-name regular-expression match.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("createValueExpression"))
                                .or(ElementMatchers.nameMatches("createMethodExpression"))
                                .or(ElementMatchers.nameMatches("parseExpression"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return ELInjectionSanitizerAdvice.class;
    }
}
