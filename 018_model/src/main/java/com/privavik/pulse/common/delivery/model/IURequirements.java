/*
 * Groups installable-unit requirements and feature requirements, marshaled as repeated capability
 * and feature elements; both sets are stored as passed, may be null, and hold at most one entry
 * per id.
 */
package com.privavik.pulse.common.delivery.model;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;

public class IURequirements extends ModelObject{
	private SortedSet<IURequiredCapability> capabilities;
	private SortedSet<FeatureCapability> features;

	public void setCapabilities(SortedSet<IURequiredCapability> capabilities) {
		this.capabilities = capabilities;
	}
	@XmlElement(name="capability")
	public SortedSet<IURequiredCapability> getCapabilities() {
		return capabilities;
	}
	public void setFeatures(SortedSet<FeatureCapability> features) {
		this.features = features;
	}
	@XmlElement(name="feature")
	public SortedSet<FeatureCapability> getFeatures() {
		return features;
	}
}
