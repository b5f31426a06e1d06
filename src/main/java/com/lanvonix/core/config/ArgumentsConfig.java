package com.lanvonix.core.config;

/**
 * Holds the arguments passed to the agent.
 */
public class ArgumentsConfig {
	/**
	 * the whole parameter was passed to the agent at the runtime of java app
	 */
	public static final Arguments arguments = new Arguments();
}
