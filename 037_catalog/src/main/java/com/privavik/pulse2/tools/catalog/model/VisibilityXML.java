package com.privavik.pulse2.tools.catalog.model;

/**
 * The blueprints and software (ids joined by "::") a folder shows.
 */
public class VisibilityXML {

	private String blueprints;
	private String software;

	public String getBlueprints() {
		return blueprints;
	}

	public void setBlueprints(String blueprints) {
		this.blueprints = blueprints;
	}

	public String getSoftware() {
		return software;
	}

	public void setSoftware(String software) {
		this.software = software;
	}
}
