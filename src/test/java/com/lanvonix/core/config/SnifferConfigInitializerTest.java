/*
 * Checks that SnifferConfigInitializer.check refuses settings that have a scan value but no
 * remote, editing the shared ArgumentsConfig.arguments for the test only.
 */
package com.lanvonix.core.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SnifferConfigInitializerTest {

    @Test
    void checkRefusesMissingRemote() {
        // The arguments object is shared static state, so its old scan and remote values are saved
        // here and put back in the finally block.
        Arguments arguments = ArgumentsConfig.arguments;
        String scan = arguments.getScan();
        String remote = arguments.getRemote();
        try {
            arguments.setScan("com.acme");
            arguments.setRemote(null);
            ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                    SnifferConfigInitializer::check);
            assertEquals("agent start fail because  remote is null", e.getMessage());
        } finally {
            arguments.setScan(scan);
            arguments.setRemote(remote);
        }
    }
}
