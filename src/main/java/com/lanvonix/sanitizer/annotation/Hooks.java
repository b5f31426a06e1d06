/*
 * Runtime type annotation holding an array of Hook entries, letting one class declare several
 * hooked target methods.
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
public @interface Hooks {
    Hook[] value();
}
