package com.privavik.pulse2.client.properties;

/**
 * Property of type Integer.
 */
public class IntegerProperty extends Property<Integer> {
}
