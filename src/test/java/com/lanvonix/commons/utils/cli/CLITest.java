/*
 * Checks that CLI parses comma-separated key=value pairs, keeping a comma inside a value when no
 * key follows it, and that inject copies the options onto the Arguments setters, leaving absent
 * keys null; null input gives no options.
 */
package com.lanvonix.commons.utils.cli;

import com.lanvonix.core.config.Arguments;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CLITest {

    @Test
    void parsesPairsKeepingCommasInValuesAndInjectsSetters() throws Exception {
        CLI cli = new CLI();
        // "b" carries no '=', so it stays part of path's value, giving "a,b".
        TypedOptions options = cli.parse("scan=com.acme,path=a,b,remote=http://127.0.0.1:8700,debug=true");
        assertEquals("a,b", options.get("path"));
        assertNull(options.get("serviceName"));

        Arguments arguments = new Arguments();
        cli.inject(arguments, options);
        assertEquals("com.acme", arguments.getScan());
        assertEquals("a,b", arguments.getPath());
        assertEquals("http://127.0.0.1:8700", arguments.getRemote());
        assertTrue(arguments.getDebug());
        assertNull(arguments.getServiceName());
    }

    @Test
    void nullGivesNoOptions() {
        assertFalse(new CLI().parse(null).has("scan"));
    }
}
