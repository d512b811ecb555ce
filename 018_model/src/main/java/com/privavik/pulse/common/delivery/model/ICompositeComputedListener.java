package com.privavik.pulse.common.delivery.model;

/**
 * Listener interface for composite computed vars.
 */
public interface ICompositeComputedListener {

}
