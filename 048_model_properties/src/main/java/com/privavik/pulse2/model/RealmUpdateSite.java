package com.privavik.pulse2.model;

/**
 * An update site as a realm names it: its name, the site (its metadata cache) and whether
 * users see it.
 */
public class RealmUpdateSite {

	private int id;
	private String name;
	private UpdateSiteMetaCache updateSite;
	private boolean publiclyShown;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UpdateSiteMetaCache getUpdateSite() {
		return updateSite;
	}

	public void setUpdateSite(UpdateSiteMetaCache updateSite) {
		this.updateSite = updateSite;
	}

	public boolean isPubliclyShown() {
		return publiclyShown;
	}

	public void setPubliclyShown(boolean publiclyShown) {
		this.publiclyShown = publiclyShown;
	}
}
