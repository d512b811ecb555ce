package com.privavik.pulse.common.delivery.model;

import java.util.Set;

/**
 * indicates listeners for inbound changes from the IModelEventStore
 */
public interface IInboundModelObjectsListener {
	
	/**
	 * Added-or-updated objects and removed objects arrive as separate sets in one call.
	 */
	void receivedInboundModelChanges(Set<ModelObject> addedOrUpdated, Set<ModelObject> removed);

}
