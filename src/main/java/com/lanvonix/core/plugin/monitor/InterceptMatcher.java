package com.lanvonix.core.plugin.monitor;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;

/**
 * Selects the types to transform and, within them, the methods the advice is applied to.
 */
public interface InterceptMatcher {

    /**
     * Both matchers apply together. A method gets the advice only if its declaring type matches
     * the types matcher as well.
     */
    ElementMatcher<TypeDescription> buildTypesMatcher();

    ElementMatcher<MethodDescription> buildMethodsMatcher();
}
