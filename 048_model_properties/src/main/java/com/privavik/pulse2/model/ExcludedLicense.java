package com.privavik.pulse2.model;

/**
 * A licence (by id, namespace and version range) whose software is left out.
 */
public class ExcludedLicense {

	private String licenseId;
	private String namespace;
	private String range;

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getId() {
		return licenseId;
	}
}
