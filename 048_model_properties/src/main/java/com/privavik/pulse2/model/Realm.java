/*
 * Holds a realm as a mutable bean: its ids, name, update sites, software and blueprint sets, and
 * the root of its navigation tree. The software and blueprint sets start empty and are returned
 * live; the update-site set and navigation root stay null until set.
 */
package com.privavik.pulse2.model;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A realm of the control server: its software, blueprints and catalogs, the update sites
 * they come from and the navigation tree its users browse.
 */
public class Realm {

	/**
	 * Numeric id, separate from the string realmId.
	 */
	private int id;
	private String realmId;
	private String name;
	private RealmUpdateSiteSet updateSites;
	private Set<RealmSoftware> software = new LinkedHashSet<RealmSoftware>();
	private Set<RealmBlueprint> blueprints = new LinkedHashSet<RealmBlueprint>();
	private NavigationFolder navigationRoot;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRealmId() {
		return realmId;
	}

	public void setRealmId(String realmId) {
		this.realmId = realmId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RealmUpdateSiteSet getUpdateSites() {
		return updateSites;
	}

	public void setUpdateSites(RealmUpdateSiteSet updateSites) {
		this.updateSites = updateSites;
	}

	public Set<RealmSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(Set<RealmSoftware> software) {
		this.software = software;
	}

	public Set<RealmBlueprint> getBlueprints() {
		return blueprints;
	}

	public void setBlueprints(Set<RealmBlueprint> blueprints) {
		this.blueprints = blueprints;
	}

	public NavigationFolder getNavigationRoot() {
		return navigationRoot;
	}

	public void setNavigationRoot(NavigationFolder navigationRoot) {
		this.navigationRoot = navigationRoot;
	}

	/** The URIs of the realm's update sites. */
	public Set<URI> getUpdateSiteURIs() {
		// Builds a new set on each call, empty when no update sites are set, so the result is
		// never null and changing it does not touch the realm.
		Set<URI> uris = new LinkedHashSet<URI>();
		if (updateSites != null)
			uris.addAll(updateSites.getUpdateSiteURIs());
		return uris;
	}
}
