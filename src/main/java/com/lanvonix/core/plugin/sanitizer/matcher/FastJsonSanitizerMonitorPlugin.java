/*
 * Routes parseObject and parse calls on com.alibaba.fastjson.JSON, or on any subtype, to
 * FastJsonSanitizerAdvice. pluginName, buildInterceptMatcher and adviceClass each return a fixed
 * value or a new matcher, so the plugin can be queried in any order.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FastJsonSanitizerAdvice;

public class FastJsonSanitizerMonitorPlugin implements MonitorPlugin {
    @Override
    public String pluginName() {
        return "com.alibaba.fastjson.JSON";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // The type matcher accepts JSON itself as well as its subclasses, because
                // hasSuperType includes the described type.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("com.alibaba.fastjson.JSON"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // With whole-name matching, parse selects only methods named exactly parse and not
                // parseArray, so parseObject needs its own term.
                return ElementMatchers.isMethod().and(
                        ElementMatchers.nameMatches("parseObject")).or(
                                ElementMatchers.nameMatches("parse"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FastJsonSanitizerAdvice.class;
    }
}
