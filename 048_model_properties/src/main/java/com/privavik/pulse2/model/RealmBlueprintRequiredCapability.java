package com.privavik.pulse2.model;

/**
 * A unit a blueprint requires: software of the realm (RelatedSoftware) or, without it, the
 * unit by name, range, namespace and filter.
 */
public class RealmBlueprintRequiredCapability extends AbstractRequiredCapability {

	private RealmSoftware relatedSoftware;

	public RealmSoftware getRelatedSoftware() {
		return relatedSoftware;
	}

	public void setRelatedSoftware(RealmSoftware relatedSoftware) {
		this.relatedSoftware = relatedSoftware;
	}
}
