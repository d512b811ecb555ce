package com.privavik.pulse2.client.properties;

/**
 * Property of type Boolean.
 */
public class BooleanProperty extends Property<Boolean> {
}
