/*
 * Selects File.renameTo for instrumentation and names FileRenameSanitizerAdvice as the code
 * inlined into it, so each rename reaches the rename sanitizer.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FileRenameSanitizerAdvice;

/**
 * Routes File.renameTo to FileRenameSanitizerAdvice.
 */
public class FileRenameSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "java.io.File";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // nameMatches tests the whole name, so java.io.FileInputStream is not taken; with
                // no hasSuperType, only File itself is transformed, not its subclasses.
                return ElementMatchers.nameMatches("java.io.File");
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Only methods named exactly renameTo, excluding constructors; File has a single
                // renameTo(File) method.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("renameTo"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FileRenameSanitizerAdvice.class;
    }
}
