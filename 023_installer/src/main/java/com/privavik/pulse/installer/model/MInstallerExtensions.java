/*
 * Holds the sorted sets of update sites and requirements for installer extensions. Both start as
 * null and are replaced whole by their setters, so an unset set stays distinguishable from an
 * empty one.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MInstallerExtensions {

	private SortedSet<MUpdateSite> updatesites;
	private SortedSet<MRequirement> requirements;

	public void setUpdatesites(SortedSet<MUpdateSite> updatesites) {
		this.updatesites = updatesites;
	}

	public SortedSet<MUpdateSite> getUpdatesites() {
		return updatesites;
	}
    
	public void setRequirements(SortedSet<MRequirement> requirements) {
		this.requirements = requirements;
	}
	
	public SortedSet<MRequirement> getRequirements() {
		return requirements;
	}
	
}
