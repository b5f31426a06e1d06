/*
 * Selects parseExpression on Spring expression parsers for SpelSanitizerAdvice. One type test
 * follows the ExpressionParser hierarchy, the other accepts TemplateAwareExpressionParser by its
 * name alone, and a type passes if either test holds.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.SpelSanitizerAdvice;

public class SpelSanitizerMonitorPlugin implements MonitorPlugin {
    @Override
    public String pluginName() {
        return "spel";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // The or sits outside hasSuperType, so TemplateAwareExpressionParser is matched
                // only by its own name, while ExpressionParser also admits every implementing
                // class.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("org.springframework.expression.ExpressionParser"))
                        .or(ElementMatchers.nameMatches("org.springframework.expression.common.TemplateAwareExpressionParser"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Every parseExpression overload matches, for example parseExpression(String) and
                // parseExpression(String, ParserContext).
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("parseExpression"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return SpelSanitizerAdvice.class;
    }
}
