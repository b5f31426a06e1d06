/*
 * Checks that renderString fills ${name} placeholders with map values taken literally, so the "$1"
 * in p$1 is not read as a group reference, and that restUrl replaces each {name} with an integer
 * that may be negative.
 */
package com.lanvonix.commons.utils;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringTemplateUtilTest {

    @Test
    void rendersPlaceholdersWithLiteralValues() {
        Map<String, String> values = new HashMap<>();
        values.put("project_id", "p$1");
        values.put("fuzzing_id", "f1");
        assertEquals("/projects/p$1/fuzzings/f1/executions",
                StringTemplateUtil.renderString("/projects/${project_id}/fuzzings/${fuzzing_id}/executions", values));
    }

    @Test
    void restUrlPutsANumberInEachBracedName() {
        assertTrue(StringTemplateUtil.restUrl("http://127.0.0.1:8080/user/{id}?n={n}")
                .matches("http://127\\.0\\.0\\.1:8080/user/-?\\d+\\?n=-?\\d+"));
    }
}
