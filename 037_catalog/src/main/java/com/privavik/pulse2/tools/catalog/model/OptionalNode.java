package com.privavik.pulse2.tools.catalog.model;

/**
 * A unit software takes when available.
 */
public class OptionalNode extends AbstractUnitNode {
}
