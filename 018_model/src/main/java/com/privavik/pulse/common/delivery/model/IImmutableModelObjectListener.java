/*
 * Callback told when an immutable model object receives inbound changes.
 */
package com.privavik.pulse.common.delivery.model;

public interface IImmutableModelObjectListener<E extends ImmutableModelObject> {
	void modelReceivedInboundChanges(E obj);
}
