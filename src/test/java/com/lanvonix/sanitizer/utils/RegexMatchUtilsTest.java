/*
 * Checks that RegexMatchUtils.isMatch flags script tags, event handlers and pseudo-protocols in
 * mixed case, but not plain text or null.
 */
package com.lanvonix.sanitizer.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegexMatchUtilsTest {

    @Test
    void matchesScriptTagsEventHandlersAndPseudoProtocols() {
        assertTrue(RegexMatchUtils.isMatch("<script>alert(1)</script>"));
        assertTrue(RegexMatchUtils.isMatch("<img src=x OnError=alert(1)>"));
        assertTrue(RegexMatchUtils.isMatch("JavaScript:alert(1)"));
    }

    @Test
    void leavesPlainTextAlone() {
        assertFalse(RegexMatchUtils.isMatch("hello"));
        // The letters "on" inside ordinary words must not count as an event handler.
        assertFalse(RegexMatchUtils.isMatch("one online description"));
        assertFalse(RegexMatchUtils.isMatch(null));
    }
}
