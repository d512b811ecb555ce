/*
 * Predicate over model objects; accepts returns true for an object that passes.
 */
package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.common.delivery.model.ModelObject;

public interface IDynamicModelFilter {
	public boolean accepts(ModelObject object);
}
