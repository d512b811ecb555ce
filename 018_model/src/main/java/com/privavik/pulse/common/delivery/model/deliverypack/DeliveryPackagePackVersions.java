/*
 * Holds the sorted sets of version IDs and tag IDs for a pack, bound to XML as repeated version
 * and tag elements. equals and hashCode compare both sets by content, with null equal only to
 * null.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackagePackVersions extends ModelObject implements
		Cloneable {

	private SortedSet<IDValue> versions;

	private SortedSet<IDValue> tags;

	/**
	 * Stores the given set as is and, unlike DeliveryPackagePackRequirements.setComponents, does
	 * not reparent its elements.
	 */
	public void setVersions(SortedSet<IDValue> versions) {
		this.versions = versions;
	}

	@XmlElement(name = "version")
	public SortedSet<IDValue> getVersions() {
		return versions;
	}

	public void setTags(SortedSet<IDValue> tags) {
		this.tags = tags;
	}

	@XmlElement(name = "tag")
	public SortedSet<IDValue> getTags() {
		return tags;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime * result
				+ ((versions == null) ? 0 : versions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeliveryPackagePackVersions other = (DeliveryPackagePackVersions) obj;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (versions == null) {
			if (other.versions != null)
				return false;
		} else if (!versions.equals(other.versions))
			return false;
		return true;
	}

	/**
	 * Each set is copied into a new TreeSet, so later adds or removes on either object's sets
	 * don't affect the other, while the IDValue elements are shared. A null set becomes an empty
	 * one, so the clone of an object with null sets is not equal to it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DeliveryPackagePackVersions clonedObj = new DeliveryPackagePackVersions();
		clonedObj.setVersions(getVersions() != null ? new TreeSet<IDValue>(
				getVersions()) : new TreeSet<IDValue>());
		clonedObj.setTags(getTags() != null ? new TreeSet<IDValue>(getTags())
				: new TreeSet<IDValue>());
		return clonedObj;
	}

}
