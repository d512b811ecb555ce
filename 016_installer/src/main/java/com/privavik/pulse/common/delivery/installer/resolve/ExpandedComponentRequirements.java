/*
 * Holds a component id together with a sorted set of component ids and a set of requirements. The
 * requirement set is created on the first addRequirement, and getRequirements always hands out a
 * copy.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * 
 * Pack component identifier and its requirements, 
 * in its fully expanded version. 
 * 
 *
 */
public class ExpandedComponentRequirements {

	private String componentId;
	private SortedSet<String> componentIds;
	private Set<IRequirement> requirements;

	public ExpandedComponentRequirements(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}

	public SortedSet<String> getComponentIds() {
		return componentIds;
	}

	public void setComponentIds(SortedSet<String> componentIds) {
		this.componentIds = componentIds;
	}

	public Set<IRequirement> getRequirements() {
		if (this.requirements == null) {
			// A null set yields a new empty set; otherwise a copy is returned, so changes made by
			// callers do not reach the stored set.
			return new HashSet<IRequirement>();
		}
		return new HashSet<IRequirement>(this.requirements);
	}

	public void setRequirements(Set<IRequirement> requirements) {
		// The given set is stored as is, and later addRequirement calls add to that same set.
		this.requirements = requirements;
	}
	
	public void addRequirement(IRequirement requirement) {
		if (this.requirements == null) {
			this.requirements = new HashSet<IRequirement>();
		}
		
		this.requirements.add(requirement);
	}
}
