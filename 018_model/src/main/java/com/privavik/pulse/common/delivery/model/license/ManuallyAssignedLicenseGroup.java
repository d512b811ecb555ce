package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The manual assignments of one license group. Ordered by id, so a sorted set keeps one entry
 * per group.
 */
public class ManuallyAssignedLicenseGroup implements Comparable<ManuallyAssignedLicenseGroup> {

	private String id;
	private List<ManuallyAssignedLicense> licenses;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "license")
	public List<ManuallyAssignedLicense> getLicenses() {
		return licenses;
	}

	public void setLicenses(List<ManuallyAssignedLicense> licenses) {
		this.licenses = licenses;
	}

	@Override
	public int compareTo(ManuallyAssignedLicenseGroup other) {
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(id, other.id);
	}
}
