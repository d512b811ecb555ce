/*
 * Holds a catalog blueprint as read from or written to the file. It adds settings, several child
 * sets and product information to the shared node fields. Several settings are kept as plain text
 * and left to the reader to interpret. CatalogImport uses only the public version, the catalog
 * assignments and the software entries from this class.
 */
package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A blueprint of the catalog.
 */
public class BlueprintNode extends AbstractNode {

	private String programgroup;
	private String workspace;
	/**
	 * The import copies this to the realm blueprint's public version and logs it when it differs.
	 */
	private String publicversion;
	private String requiredpulserange;
	/**
	 * This and the next four fields are strings rather than booleans or lists, so they carry
	 * whatever text the file holds.
	 */
	private String bypassfreelanceenforcement;
	private String dynamic;
	private String filter;
	private String folders;
	private String initialextrasoftware;
	/**
	 * Each child set is null until a setter or initialize assigns it.
	 */
	private Set<ExcludedLicenseXML> excludedlicenses;
	private Set<PropertyXML> properties;
	/**
	 * The import adds sites only from the file's top level and from software nodes, not from this
	 * set.
	 */
	private Set<UpdateSiteXML> updatesites;
	/**
	 * Each entry gives a catalog target number and a category title, which the import resolves
	 * through the file's assignments.
	 */
	private Set<CatalogXML> catalogs;
	/**
	 * An entry with an id links to the realm software of that id. An entry without one is taken as
	 * a unit by name, range, namespace and filter.
	 */
	private Set<SoftwareNode> softwarenodes;
	/**
	 * Groups are held apart from the software entries. The import keeps existing capabilities tied
	 * to catalog groups as they are.
	 */
	private Set<GroupNode> groupnodes;
	private ProductInfo product;

	public String getProgramgroup() {
		return programgroup;
	}

	public void setProgramgroup(String programgroup) {
		this.programgroup = programgroup;
	}

	public String getWorkspace() {
		return workspace;
	}

	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}

	public String getPublicversion() {
		return publicversion;
	}

	public void setPublicversion(String publicversion) {
		this.publicversion = publicversion;
	}

	public String getRequiredpulserange() {
		return requiredpulserange;
	}

	public void setRequiredpulserange(String requiredpulserange) {
		this.requiredpulserange = requiredpulserange;
	}

	public String getBypassfreelanceenforcement() {
		return bypassfreelanceenforcement;
	}

	public void setBypassfreelanceenforcement(String bypassfreelanceenforcement) {
		this.bypassfreelanceenforcement = bypassfreelanceenforcement;
	}

	public String getDynamic() {
		return dynamic;
	}

	public void setDynamic(String dynamic) {
		this.dynamic = dynamic;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFolders() {
		return folders;
	}

	public void setFolders(String folders) {
		this.folders = folders;
	}

	public String getInitialextrasoftware() {
		return initialextrasoftware;
	}

	public void setInitialextrasoftware(String initialextrasoftware) {
		this.initialextrasoftware = initialextrasoftware;
	}

	public Set<ExcludedLicenseXML> getExcludedlicenses() {
		return excludedlicenses;
	}

	public void setExcludedlicenses(Set<ExcludedLicenseXML> excludedlicenses) {
		this.excludedlicenses = excludedlicenses;
	}

	public Set<PropertyXML> getProperties() {
		return properties;
	}

	public void setProperties(Set<PropertyXML> properties) {
		this.properties = properties;
	}

	public Set<UpdateSiteXML> getUpdatesites() {
		return updatesites;
	}

	public void setUpdatesites(Set<UpdateSiteXML> updatesites) {
		this.updatesites = updatesites;
	}

	public Set<CatalogXML> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(Set<CatalogXML> catalogs) {
		this.catalogs = catalogs;
	}

	public Set<SoftwareNode> getSoftwarenodes() {
		return softwarenodes;
	}

	public void setSoftwarenodes(Set<SoftwareNode> softwarenodes) {
		this.softwarenodes = softwarenodes;
	}

	public Set<GroupNode> getGroupnodes() {
		return groupnodes;
	}

	public void setGroupnodes(Set<GroupNode> groupnodes) {
		this.groupnodes = groupnodes;
	}

	public ProductInfo getProduct() {
		return product;
	}

	public void setProduct(ProductInfo product) {
		this.product = product;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		// Each assignment overwrites sets given earlier by setters, so call initialize before
		// filling them.
		excludedlicenses = CatalogToolsActivator.getExcludedLicenseXMLExportSet();
		properties = CatalogToolsActivator.getPropertyXMLExportSet();
		updatesites = CatalogToolsActivator.getUpdateSiteXMLExportSet();
		catalogs = CatalogToolsActivator.getCatalogXMLExportSet();
		softwarenodes = CatalogToolsActivator.getSoftwareNodeExportSet();
		groupnodes = CatalogToolsActivator.getGroupNodeExportSet();
	}
}
