/*
 * Property whose value is a String, tagged as binary; it is built with the no-arg constructor and
 * setters, or with the protected constructor that takes every field.
 */
package com.privavik.pulse.installer.processor.offline.internal;

import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * Property of type Binary.
 */
public class BinaryProperty extends Property<String> {
    public BinaryProperty() {
        super();
    }

    protected BinaryProperty(String name, String value, PropertyScopeType type, Date modifiedOn) {
        super(name, value, type, modifiedOn);
    }
}
