/*
 * The two hook positions a Hook's type array can hold.
 */
package com.lanvonix.sanitizer.annotation;

public enum HookType {
    before, after
}
