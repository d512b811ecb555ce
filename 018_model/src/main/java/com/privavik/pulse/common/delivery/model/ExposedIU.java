/*
 * Holds an installable unit in the form the model writes with JAXB: the id as an attribute, title
 * and description as elements, and a parent reference kept out of the XML. Ordering, equality and
 * hashing all come from the id, so sorted and hashed sets agree on which entries are the same.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An installable unit that a pack or library offers, by its p2 id. Identity is the installable
 * unit id alone: the parent plays no part in compareTo or equals.
 */
public class ExposedIU extends ModelObject implements Comparable<ExposedIU> {
	private String installableUnitId;
	private String title;
	private String description;
	private Object parent;

	public ExposedIU() {
	}

	@XmlAttribute(name = "id")
	public String getInstallableUnitId() {
		return installableUnitId;
	}

	public void setInstallableUnitId(String installableUnitId) {
		this.installableUnitId = installableUnitId;
	}

	@XmlElement(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlTransient
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public int compareTo(ExposedIU other) {
		if (this == other)
			return 0;
		// Title and description are ignored too, so two entries for the same id with different
		// text become one entry in a sorted set.
		return CompareUtil.nullSafeCompare(installableUnitId, other.installableUnitId);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals; a null id gives 0.
		return installableUnitId == null ? 0 : installableUnitId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExposedIU))
			return false;
		// Uses compareTo so equality and ordering cannot disagree; the instanceof check makes null
		// and other types unequal.
		return compareTo((ExposedIU) obj) == 0;
	}
}
