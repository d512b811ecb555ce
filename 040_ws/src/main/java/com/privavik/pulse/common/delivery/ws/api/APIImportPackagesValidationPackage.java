/*
 * One entry of the validation answer: a package id plus two sorted sets of requirements, the
 * missing packs and the required libraries. Each set is written as repeated child elements with no
 * wrapper. compareTo orders entries by package id alone, so a sorted set holds at most one entry
 * per id.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The packs and libraries one exported package needs and the server lacks.
 */
public class APIImportPackagesValidationPackage implements
		Comparable<APIImportPackagesValidationPackage> {

	private String packageId;
	/**
	 * Either set may be null when it was never set, and then none of its elements are written.
	 */
	private SortedSet<APIImportPackagesValidationRequirement> missingPacks;
	private SortedSet<APIImportPackagesValidationRequirement> requiredLibraries;

	@XmlAttribute(name = "package-id")
	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	@XmlElement(name = "missing-pack")
	public SortedSet<APIImportPackagesValidationRequirement> getMissingPacks() {
		return missingPacks;
	}

	public void setMissingPacks(SortedSet<APIImportPackagesValidationRequirement> missingPacks) {
		this.missingPacks = missingPacks;
	}

	@XmlElement(name = "required-library")
	public SortedSet<APIImportPackagesValidationRequirement> getRequiredLibraries() {
		return requiredLibraries;
	}

	public void setRequiredLibraries(
			SortedSet<APIImportPackagesValidationRequirement> requiredLibraries) {
		this.requiredLibraries = requiredLibraries;
	}

	/**
	 * Only packageId takes part, so two entries with the same id but different requirements
	 * compare as equal.
	 */
	public int compareTo(APIImportPackagesValidationPackage o) {
		return CompareUtil.nullSafeCompare(packageId, o.packageId);
	}
}
