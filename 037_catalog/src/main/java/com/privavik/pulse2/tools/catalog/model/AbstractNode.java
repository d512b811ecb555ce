/*
 * Holds the fields that software, groups and blueprints share in a catalog file, as a plain bean.
 * CatalogImport copies most of them onto realm entries and logs each value that differs.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * What software, a group and a blueprint of the catalog have in common.
 */
public abstract class AbstractNode {

	/**
	 * This is matched against a realm software's id or a blueprint's catalog id. A blueprint
	 * software entry without an id is matched as a unit instead.
	 */
	private String id;
	private String name;
	private String provider;
	private String audience;
	private String license;
	/**
	 * This is a primitive, so an absent value reads as false. The import applies it only to
	 * software.
	 */
	private boolean freelance;
	private String description;
	/**
	 * Summary and details end up as elements of the entry's data XML rather than as fields.
	 */
	private String summary;
	private String details;
	/**
	 * This is a file name resolved against the images directory. An unchanged name keeps the
	 * current icon.
	 */
	private String icon;
	private ExternalInfo externalinfo;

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

	public ExternalInfo getExternalinfo() {
		return externalinfo;
	}

	public void setExternalinfo(ExternalInfo externalinfo) {
		this.externalinfo = externalinfo;
	}
}
