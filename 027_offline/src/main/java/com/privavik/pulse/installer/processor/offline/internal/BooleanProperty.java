/*
 * Property holding a Boolean value; OneInstallPropertyServices creates it with the no-arg
 * constructor, then sets the parsed value, name and scope.
 */
package com.privavik.pulse.installer.processor.offline.internal;

import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * Property of type Boolean.
 */
public class BooleanProperty extends Property<Boolean> {
    public BooleanProperty() {
        super();
    }

    protected BooleanProperty(String name, Boolean value, PropertyScopeType type, Date modifiedOn) {
        super(name, value, type, modifiedOn);
    }
}
