/*
 * Holds a sorted set of versioned packages staged for promotion and the model object whose change
 * impacted them. Both fields are final, and the getters return the references given.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.SortedSet;

public class ImpactedPackagesStagedForPromotionEvent extends EventBusEvent {

	private final SortedSet<VersionedModelObject> packages;
	private final ModelObject impactedBy;

	public ImpactedPackagesStagedForPromotionEvent(
			SortedSet<VersionedModelObject> packages, ModelObject impactedBy) {
		this.packages = packages;
		this.impactedBy = impactedBy;
	}
	
	public SortedSet<VersionedModelObject> getPackages() {
		return packages;
	}
	
	public ModelObject getImpactedBy() {
		return impactedBy;
	}

}
