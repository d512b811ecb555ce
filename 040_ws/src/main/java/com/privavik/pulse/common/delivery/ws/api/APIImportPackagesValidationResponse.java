/*
 * Carries the server's validation result for importing packages: a sorted set of per-package
 * entries plus a version mismatch flag. JAXB writes and reads the result through the annotated
 * getters and setters.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What each package of the export zip is missing.
 */
@XmlRootElement(name = "api-import-packages-validation-response")
public class APIImportPackagesValidationResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Starts as an empty TreeSet, so entries are kept in the natural order of
	 * APIImportPackagesValidationPackage, and entries that compare as 0 are stored only once.
	 * setPackagesValidation replaces the set with the caller's set exactly as given.
	 */
	private SortedSet<APIImportPackagesValidationPackage> packagesValidation =
			new TreeSet<APIImportPackagesValidationPackage>();
	private boolean versionMismatch;

	@XmlElement(name = "package")
	public SortedSet<APIImportPackagesValidationPackage> getPackagesValidation() {
		return packagesValidation;
	}

	public void setPackagesValidation(
			SortedSet<APIImportPackagesValidationPackage> packagesValidation) {
		this.packagesValidation = packagesValidation;
	}

	/**
	 * The field is primitive, so a response without this attribute reads as false.
	 */
	@XmlAttribute(name = "version-mismatch")
	public boolean isVersionMismatch() {
		return versionMismatch;
	}

	public void setVersionMismatch(boolean versionMismatch) {
		this.versionMismatch = versionMismatch;
	}
}
