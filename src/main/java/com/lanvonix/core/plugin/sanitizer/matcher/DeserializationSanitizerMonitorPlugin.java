/*
 * Marks the readObject method of java.io.ObjectInputStream and of every subclass for interception
 * with DeserializationSanitizerAdvice. The plugin supplies three things: a name, a type and method
 * matcher pair built on demand, and the advice class. A method is selected only when its declaring
 * type passes the type matcher and the method itself passes the method matcher.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.DeserializationSanitizerAdvice;

public class DeserializationSanitizerMonitorPlugin implements MonitorPlugin {
    @Override
    public String pluginName() {
        return "java.io.ObjectInputStream";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // hasSuperType also accepts the described type itself, so plain ObjectInputStream
                // is matched as well as its subclasses.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("java.io.ObjectInputStream"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // nameMatches tests the whole method name against a regular expression, so
                // readObject matches but readObjectOverride does not.
                return ElementMatchers.isMethod().and(
                        ElementMatchers.nameMatches("readObject"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return DeserializationSanitizerAdvice.class;
    }
}
