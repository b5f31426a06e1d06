/*
 * Covers process-starting and library-loading entry points: start on ProcessImpl and
 * ProcessBuilder, and exec and load on Runtime, all sent to OsCommandSanitizerAdvice. Type and
 * method names are checked independently, so a listed method name is accepted on any of the three
 * types that declares it.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.OsCommandSanitizerAdvice;

public class OsCommandSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "java.lang.Runtime";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // Types are matched by exact name rather than with hasSuperType, so only these
                // three classes are selected and their subclasses are not.
                return ElementMatchers.nameMatches("java.lang.ProcessImpl")
                        .or(ElementMatchers.nameMatches("java.lang.ProcessBuilder")
                                .or(ElementMatchers.nameMatches("java.lang.Runtime")));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // exec selects every Runtime.exec overload, and load matches Runtime.load but not
                // loadLibrary, because the whole name must match.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("start").or(
                                ElementMatchers.nameMatches("exec").or(
                                        ElementMatchers.nameMatches("load"))));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return OsCommandSanitizerAdvice.class;
    }
}
