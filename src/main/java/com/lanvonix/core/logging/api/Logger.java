/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.lanvonix.core.logging.api;

public class Logger {
}
