/*
 * Runtime-retained annotation carrying a list of string values, empty unless given.
 */
package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleBreakAware {
    String[] value() default {};
}
