package com.lanvonix.commons.utils.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the CLI injector can find it on setter methods by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

    /**
     * The command key, must be a non-null and non-empty string
     *
     * @return command key
     */
    String key();

    /**
     * Is the parameter must need
     *
     * @return Is the parameter required
     */
    boolean required() default true;

}
