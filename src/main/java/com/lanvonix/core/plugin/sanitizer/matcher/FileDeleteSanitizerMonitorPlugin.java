/*
 * Selects Files.deleteIfExists, and the same method on any Files subtype, for
 * FileDeleteSanitizerAdvice. Together with the plugin that matches delete, it covers the two
 * delete methods of Files, and each plugin is tied to its own advice class.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FileDeleteSanitizerAdvice;

public class FileDeleteSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "files";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("java.nio.file.Files"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Only the exact name deleteIfExists passes; delete is left to
                // FileDelSanitizerMonitorPlugin.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("deleteIfExists"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FileDeleteSanitizerAdvice.class;
    }
}
