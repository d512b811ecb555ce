package com.privavik.pulse2.model;

/**
 * Software (by software id) that comes with the software naming it.
 */
public class ImpliedSoftware {

	private String softwareId;

	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	public String getId() {
		return softwareId;
	}
}
