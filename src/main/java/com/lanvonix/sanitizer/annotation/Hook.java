/*
 * Runtime-readable type annotation naming one target class and method, plus the hook types, before
 * or after, to apply there.
 */
package com.lanvonix.sanitizer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Hook {
    HookType[] type();

    String targetClass();

    String targetMethod();
}
