package com.privavik.pulse.common.delivery.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RUNTIME retention lets the schema path be read through reflection. It is resolved the way
 * Class.getResource resolves names.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface StrictSchema {
    /**
     * The resource path with the appropriate schema.
     * 
     * @see Class#getResource(String)
     */
    String resource();
}
