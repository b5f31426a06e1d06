/*
 * Intercepts every constructor of java.io.File, FileOutputStream and FileInputStream with
 * FileSanitizerAdvice. The advice therefore applies whenever one of these objects is created,
 * whichever constructor is used.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FileSanitizerAdvice;

public class FileSanitizerMonitorPlugin implements MonitorPlugin {
    @Override
    public String pluginName() {
        return null;
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // Types are matched by exact name rather than through hasSuperType, so subclasses
                // of these three classes are not selected.
                return ElementMatchers.nameMatches("java.io.File")
                        .or(ElementMatchers.nameMatches("java.io.FileOutputStream")
                                .or(ElementMatchers.nameMatches("java.io.FileInputStream")));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // isConstructor selects constructors only, so ordinary methods such as File.delete
                // are outside this plugin.
                return ElementMatchers.isConstructor();
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FileSanitizerAdvice.class;
    }
}
