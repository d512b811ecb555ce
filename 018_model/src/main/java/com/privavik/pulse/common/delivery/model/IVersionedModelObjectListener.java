/*
 * Receives lifecycle events of a versioned model object: added, updated with its changed children,
 * committed, promoted, and inbound changes.
 */
package com.privavik.pulse.common.delivery.model;

public interface IVersionedModelObjectListener<E extends VersionedModelObject> {

	void modelAdded(E vcObject);
	void modelUpdated(E vcObject, ModelObject... childrenUpdated);
	void modelCommitted(E vcObject);
	void modelPromoted(E vcObject);
	void modelReceivedInboundChanges(E vcObject);
}
