/*
 * Selects Files.delete for FileDelSanitizerAdvice. It uses the same Files type matcher as the
 * other file plugins in this package but matches a single method name.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FileDelSanitizerAdvice;

public class FileDelSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        // Returns the same name string as the deleteIfExists, write and path-reading plugins.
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
                // nameMatches requires the full name to match, so delete selects delete(Path) but
                // not deleteIfExists; FileDeleteSanitizerMonitorPlugin matches that one.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("delete"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FileDelSanitizerAdvice.class;
    }
}
