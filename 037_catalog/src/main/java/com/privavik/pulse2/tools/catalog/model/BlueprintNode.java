package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A blueprint of the catalog.
 */
public class BlueprintNode {

	private String id;
	private String name;
	private String provider;
	private String audience;
	private String license;
	private boolean freelance;
	private String description;
	private String summary;
	private String details;
	private String icon;
	private String programgroup;
	private String workspace;
	private String publicversion;
	private String requiredpulserange;
	private String bypassfreelanceenforcement;
	private String dynamic;
	private String filter;
	private String folders;
	private String initialextrasoftware;
	private Set<ExcludedLicenseXML> excludedlicenses;
	private Set<PropertyXML> properties;
	private Set<UpdateSiteXML> updatesites;
	private Set<CatalogXML> catalogs;
	private Set<SoftwareNode> softwarenodes;
	private Set<GroupNode> groupnodes;
	private ExternalInfo externalinfo;
	private ProductInfo product;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public boolean isFreelance() {
		return freelance;
	}

	public void setFreelance(boolean freelance) {
		this.freelance = freelance;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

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

	public ExternalInfo getExternalinfo() {
		return externalinfo;
	}

	public void setExternalinfo(ExternalInfo externalinfo) {
		this.externalinfo = externalinfo;
	}

	public ProductInfo getProduct() {
		return product;
	}

	public void setProduct(ProductInfo product) {
		this.product = product;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		excludedlicenses = CatalogToolsActivator.getExcludedLicenseXMLExportSet();
		properties = CatalogToolsActivator.getPropertyXMLExportSet();
		updatesites = CatalogToolsActivator.getUpdateSiteXMLExportSet();
		catalogs = CatalogToolsActivator.getCatalogXMLExportSet();
		softwarenodes = CatalogToolsActivator.getSoftwareNodeExportSet();
		groupnodes = CatalogToolsActivator.getGroupNodeExportSet();
	}
}
