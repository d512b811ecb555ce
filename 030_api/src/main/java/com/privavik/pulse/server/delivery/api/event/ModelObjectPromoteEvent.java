package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

/**
 * The field is not final, but nothing here reassigns it after construction.
 */
public class ModelObjectPromoteEvent extends EventBusEvent {

	/**
	 * Model object that has been promoted.
	 */
	private VersionedModelObject promotedObject;

	/**
	 * Creates new model object promote event.
	 * 
	 * @param promotedObject model object that has been promoted
	 */
	public ModelObjectPromoteEvent(VersionedModelObject promotedObject) {
		this.promotedObject = promotedObject;
	}
	
	public VersionedModelObject getPromotedObject() {
		return promotedObject;
	}

}
