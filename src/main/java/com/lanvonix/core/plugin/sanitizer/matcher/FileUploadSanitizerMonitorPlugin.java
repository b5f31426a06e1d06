/*
 * Selects write methods on java.nio.file.Files and its subtypes for FileUploadSanitizerAdvice. It
 * has the same three-part shape as the other Files plugins and differs from them only in the
 * method name and the advice class.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.FileUploadSanitizerAdvice;

public class FileUploadSanitizerMonitorPlugin implements MonitorPlugin {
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
                // Whole-name matching selects every write overload, such as write(Path, byte[],
                // OpenOption...) and write(Path, Iterable, Charset, OpenOption...), but not
                // writeString.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("write"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return FileUploadSanitizerAdvice.class;
    }
}
