/*
 * Checks that PatternLogger.debug looks at the global Logging.LEVEL on each call, since the logger
 * is built before the level changes. It also checks that an emitted line fills the placeholders in
 * order.
 */
package com.lanvonix.core.logging.core;

import com.lanvonix.core.logging.core.em.LogLevel;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatternLoggerTest {

    @Test
    void debugFollowsLevelReadAtEachCall() {
        PatternLogger logger = new PatternLogger(PatternLoggerTest.class, Logging.PATTERN);
        // System.out and Logging.LEVEL are global, so both are saved and restored in the finally
        // block.
        PrintStream out = System.out;
        LogLevel level = Logging.LEVEL;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true));
            Logging.LEVEL = LogLevel.INFO;
            logger.debug("hidden {}", 1);
            assertEquals("", buffer.toString());

            Logging.LEVEL = LogLevel.DEBUG;
            logger.debug("shown {} and {}", 1, "two");
        } finally {
            System.setOut(out);
            Logging.LEVEL = level;
        }
        String line = buffer.toString().trim();
        String thread = Thread.currentThread().getName();
        // Expected form: level, date, time with milliseconds after a colon, thread name, logger
        // class name, then a colon and the message.
        assertTrue(line.matches("DEBUG \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} " + thread + " "
                + PatternLoggerTest.class.getName() + " : shown 1 and two"), line);
    }
}
