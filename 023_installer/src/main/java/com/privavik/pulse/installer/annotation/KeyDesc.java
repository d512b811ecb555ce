/*
 * Runtime-retained annotation carrying one required string value, readable through reflection.
 */
package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyDesc {
    String value();
}
