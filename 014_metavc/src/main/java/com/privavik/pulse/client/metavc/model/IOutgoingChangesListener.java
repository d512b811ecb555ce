/*
 * Callback notified with the whole current set of outgoing or promotable versioned objects, or
 * with a single object updated again.
 */
package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.Set;

public interface IOutgoingChangesListener {
	public void outgoingObjectsListChanged(Set<VersionedModelObject> outgoingObjects);
	public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject);
	public void promotableObjectsListChanged(Set<VersionedModelObject> promoteObjects);
}
