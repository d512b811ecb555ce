package com.privavik.pulse2.tools.catalog.model;

/**
 * A unit software requires (feature="false": a plain unit, not a feature group).
 */
public class RequiredNode extends AbstractUnitNode {
}
