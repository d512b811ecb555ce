package com.privavik.pulse2.model;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of update sites (a realm's, or the extra sites of software or a blueprint).
 */
public class RealmUpdateSiteSet {

	private int id;
	private Set<RealmUpdateSite> updateSites = new LinkedHashSet<RealmUpdateSite>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Set<RealmUpdateSite> getUpdateSites() {
		return updateSites;
	}

	public void setUpdateSites(Set<RealmUpdateSite> updateSites) {
		this.updateSites = updateSites;
	}

	/** The URIs of its sites. */
	public Set<URI> getUpdateSiteURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		for (RealmUpdateSite site : updateSites)
			uris.add(site.getUpdateSite().getURI());
		return uris;
	}
}
