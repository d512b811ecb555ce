/*
 * Describes one missing pack or library requirement by id and version text, bound to XML
 * attributes through its getters. It orders requirements first by id and then by version, so a
 * sorted collection of them has a fixed order.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A pack or library (id and version) that is missing.
 */
public class APIImportPackagesValidationRequirement implements
		Comparable<APIImportPackagesValidationRequirement> {

	private String id;
	private String version;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public APIImportPackagesValidationRequirement() {
	}

	public APIImportPackagesValidationRequirement(String id, String version) {
		this.id = id;
		this.version = version;
	}

	/**
	 * Compares ids first and falls through to versions only on a tie, using
	 * CompareUtil.nullSafeCompare for both steps. Two requirements with equal id and version
	 * compare as 0, so a TreeSet would store them only once.
	 */
	public int compareTo(APIImportPackagesValidationRequirement o) {
		int result = CompareUtil.nullSafeCompare(id, o.id);
		if (result == 0) {
			result = CompareUtil.nullSafeCompare(version, o.version);
		}
		return result;
	}
}
