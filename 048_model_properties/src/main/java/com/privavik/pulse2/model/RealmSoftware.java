/*
 * Extends the shared catalog-entry base with a software id, a flag marking the entry as a catalog
 * group, and three insertion-ordered sets: implied software, extended properties and required
 * capabilities. Two helpers read those sets: one returns the properties to export, the other tells
 * whether any implied software is listed.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Software a realm offers (or, as a catalog group, a group of software).
 */
public class RealmSoftware extends AbstractRealmCatalogEntry {

	private String softwareId;
	private boolean catalogGroup;
	/**
	 * Starts empty, so hasImpliedSoftware on a new object answers false without a set being put in
	 * first.
	 */
	private Set<ImpliedSoftware> impliedSoftware = new LinkedHashSet<ImpliedSoftware>();
	private Set<ExtendedProperty> properties = new LinkedHashSet<ExtendedProperty>();
	private Set<RealmSoftwareRequiredCapability> requiredCapabilities = new LinkedHashSet<RealmSoftwareRequiredCapability>();

	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	public boolean isCatalogGroup() {
		return catalogGroup;
	}

	public void setCatalogGroup(boolean catalogGroup) {
		this.catalogGroup = catalogGroup;
	}

	public Set<ImpliedSoftware> getImpliedSoftware() {
		return impliedSoftware;
	}

	public void setImpliedSoftware(Set<ImpliedSoftware> impliedSoftware) {
		this.impliedSoftware = impliedSoftware;
	}

	public Set<ExtendedProperty> getProperties() {
		return properties;
	}

	public void setProperties(Set<ExtendedProperty> properties) {
		this.properties = properties;
	}

	public Set<RealmSoftwareRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	public void setRequiredCapabilities(Set<RealmSoftwareRequiredCapability> requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
	}

	/** The properties an export writes. */
	public Set<ExtendedProperty> getPropertiesForExport() {
		// Returns the very same set as getProperties, without filtering or copying. Every property
		// is therefore exported, and changes to the result change this software.
		return properties;
	}

	public boolean hasImpliedSoftware() {
		return !impliedSoftware.isEmpty();
	}
}
