/*
 * Holds four optional MFlag values for a build's inclusion settings, each with a getter, a setter
 * and a has-check that reports whether the field is non-null. Nothing here reads the flags'
 * contents, so a present flag and an absent one differ only by null.
 */
package com.privavik.pulse.installer.model;

public class MInclusion {
	private MFlag blueprintDefinition;
	private MFlag profileResolution;
	private MFlag catalog;
	private MFlag properties;

	public MFlag getBlueprintDefinition() {
		return blueprintDefinition;
	}

	public void setBlueprintDefinition(MFlag blueprintDefinition) {
		this.blueprintDefinition = blueprintDefinition;
	}

	/**
	 * Passing null to a setter makes the matching has-check return false again.
	 */
	public boolean hasBlueprintDefinition() {
		return (blueprintDefinition != null ? true : false);
	}

	public MFlag getProfileResolution() {
		return profileResolution;
	}

	public void setProfileResolution(MFlag profileResolution) {
		this.profileResolution = profileResolution;
	}

	public boolean hasProfileResolution() {
		return (profileResolution != null ? true : false);
	}

	public void setCatalog(MFlag mustInclude) {
		this.catalog = mustInclude;
	}

	public boolean hasCatalog() {
		return (catalog != null ? true : false);
	}

	public MFlag getCatalog() {
		return catalog;
	}

	public void setProperties(MFlag properties) {
		this.properties = properties;
	}
	
	public boolean hasProperties() {
		return (properties != null ? true : false);
	}
	
	public MFlag getProperties() {
		return properties;
	}
}
