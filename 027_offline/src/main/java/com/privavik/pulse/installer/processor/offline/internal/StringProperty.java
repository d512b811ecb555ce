/*
 * Property holding a String value; OneInstallPropertyServices creates it with the no-arg
 * constructor, then sets the raw text, name and scope.
 */
package com.privavik.pulse.installer.processor.offline.internal;

import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * Property of type String.
 */
public class StringProperty extends Property<String> {
    public StringProperty() {
        super();
    }

    protected StringProperty(String name, String value, PropertyScopeType type, Date modifiedOn) {
        super(name, value, type, modifiedOn);
    }
}
