/*
 * Turns the agent's argument string into the shared Arguments object and validates it.
 * initializeCoreConfig parses with CLI, injects into ArgumentsConfig.arguments, then calls check.
 * check requires scan and remote, raises logging to DEBUG when asked, and marks initialization
 * complete.
 */
package com.lanvonix.core.config;

import com.lanvonix.commons.utils.StringUtils;
import com.lanvonix.commons.utils.cli.CLI;
import com.lanvonix.commons.utils.cli.TypedOptions;
import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogManager;
import com.lanvonix.core.logging.core.em.LogLevel;

import java.lang.reflect.InvocationTargetException;

public class SnifferConfigInitializer {

    private static final ILog logger = LogManager.getLogger(SnifferConfigInitializer.class);

    /**
     * Set only at the end of check, so it stays false if either required argument is blank.
     */
    private static boolean IS_INIT_COMPLETED = false;

    public static void initializeCoreConfig(String args) throws InvocationTargetException, IllegalAccessException {
        final CLI cli = new CLI();
        final TypedOptions options = cli.parse(args);
        cli.inject(ArgumentsConfig.arguments, options);
        // check parameter
        check();
    }

    /**
     * @return the initialized status of the {@link SnifferConfigInitializer}
     */
    public static boolean isInitCompleted() {
        return IS_INIT_COMPLETED;
    }

    /**
     * Checks the required arguments.
     */
    public static void check() {
        Arguments arguments = ArgumentsConfig.arguments;
        // scan cannot be empty
        if (StringUtils.isBlank(arguments.getScan())) {
            throw new ExceptionInInitializerError("agent start fail because  scan is null");
        }
        // remote cannot be empty
        if (StringUtils.isBlank(arguments.getRemote())) {
            throw new ExceptionInInitializerError("agent start fail because  remote is null");
        }
        Boolean debug = arguments.getDebug();
        if (debug != null && debug) {
            // This is the Logging class of the logging package, not
            // com.lanvonix.core.config.Logging, which keeps its own LEVEL.
            com.lanvonix.core.logging.core.Logging.LEVEL = LogLevel.DEBUG;
        }

        IS_INIT_COMPLETED = true;
    }

}
