/*
 * Property holding an Integer value; OneInstallPropertyServices creates it with the no-arg
 * constructor, then sets the parsed value, name and scope.
 */
package com.privavik.pulse.installer.processor.offline.internal;

import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * Property of type Integer.
 */
public class IntegerProperty extends Property<Integer> {
    public IntegerProperty() {
        super();
    }

    protected IntegerProperty(String name, Integer value, PropertyScopeType type, Date modifiedOn) {
        super(name, value, type, modifiedOn);
    }
}
