/*
 * Holds the sorted set of update sites hosting an item, stored and returned as given, null until
 * set.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MHostedAt 
	implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	private SortedSet<MUpdateSite> updateSites;

	public SortedSet<MUpdateSite> getUpdateSites() {
		return updateSites;
	}

	public void setUpdateSites(SortedSet<MUpdateSite> updateSites) {
		this.updateSites = updateSites;
	}
}
