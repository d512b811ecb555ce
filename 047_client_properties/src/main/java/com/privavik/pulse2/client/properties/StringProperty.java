package com.privavik.pulse2.client.properties;

/**
 * Property of type String.
 */
public class StringProperty extends Property<String> {
}
