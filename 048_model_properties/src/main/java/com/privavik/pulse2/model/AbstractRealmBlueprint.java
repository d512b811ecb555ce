/*
 * Carries the data shared by blueprint kinds as a mutable bean on top of the catalog-entry fields.
 * It fulfils IRealmBlueprint together with its superclass, which supplies the id, title, data XML
 * and realm. Collections start empty, keep insertion order and are handed out live, so callers
 * change them directly; setters replace them by reference.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashMap;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the kinds of realm blueprints share: the software they install (required capabilities),
 * their catalog entry and the settings the installer takes from them.
 */
public abstract class AbstractRealmBlueprint extends AbstractRealmCatalogEntry implements IRealmBlueprint {

	/**
	 * Returned through IRealmBlueprint.getCatalogID.
	 */
	private String catalogID;
	private String version;
	private String programGroupName;
	private String workspaceName;
	private String publicVersion;
	private String productID;
	private String productBundle;
	/**
	 * One flag read by both isBypassFreelance and bypassFreelanceEnforcement.
	 */
	private boolean bypassFreelance;
	private boolean dynamic;
	private String filter;
	/**
	 * Folder ids as strings, in insertion order; an id added twice is kept once.
	 */
	private Set<String> folderIds = new LinkedHashSet<String>();
	/**
	 * Returned through IRealmBlueprint.getInitialExtraSoftwareIds as the live set, so additions
	 * show to every holder of the blueprint.
	 */
	private Set<String> initialExtraSoftwareIds = new LinkedHashSet<String>();
	/**
	 * Keys keep insertion order; putting an existing key replaces its value in place.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();
	private Set<RealmBlueprintRequiredCapability> requiredCapabilities = new LinkedHashSet<RealmBlueprintRequiredCapability>();

	public String getCatalogID() {
		return catalogID;
	}

	public void setCatalogID(String catalogID) {
		this.catalogID = catalogID;
	}

	public String getProgramGroupName() {
		return programGroupName;
	}

	public void setProgramGroupName(String programGroupName) {
		this.programGroupName = programGroupName;
	}

	public String getWorkspaceName() {
		return workspaceName;
	}

	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}

	public String getPublicVersion() {
		return publicVersion;
	}

	public void setPublicVersion(String publicVersion) {
		this.publicVersion = publicVersion;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductBundle() {
		return productBundle;
	}

	public void setProductBundle(String productBundle) {
		this.productBundle = productBundle;
	}

	public boolean isBypassFreelance() {
		return bypassFreelance;
	}

	public void setBypassFreelance(boolean bypassFreelance) {
		this.bypassFreelance = bypassFreelance;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Set<String> getFolderIds() {
		return folderIds;
	}

	public void setFolderIds(Set<String> folderIds) {
		this.folderIds = folderIds;
	}

	public Set<String> getInitialExtraSoftwareIds() {
		return initialExtraSoftwareIds;
	}

	public void setInitialExtraSoftwareIds(Set<String> initialExtraSoftwareIds) {
		this.initialExtraSoftwareIds = initialExtraSoftwareIds;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public Set<RealmBlueprintRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	public void setRequiredCapabilities(Set<RealmBlueprintRequiredCapability> requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
	}

	public boolean bypassFreelanceEnforcement() {
		return bypassFreelance;
	}

	/** Every unit the blueprint requires. */
	public Set<RealmBlueprintRequiredCapability> getAllRequiredCapabilities() {
		// Returns the same live set as getRequiredCapabilities, not a copy; nothing is merged in
		// from other sources.
		return requiredCapabilities;
	}

	/** The URIs of the blueprint's additional update sites. */
	public Set<URI> getUpdateSiteURIs() {
		// Builds a new set on each call from the inherited update-site set, so changing the result
		// leaves the blueprint untouched; duplicate URIs are dropped and the site set's order is
		// kept.
		Set<URI> uris = new LinkedHashSet<URI>();
		// With no additional update sites the result is an empty set, never null.
		if (getAdditionalUpdateSites() != null)
			uris.addAll(getAdditionalUpdateSites().getUpdateSiteURIs());
		return uris;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
