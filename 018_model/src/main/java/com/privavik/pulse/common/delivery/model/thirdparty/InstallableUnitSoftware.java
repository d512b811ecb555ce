/*
 * Named group of installable unit ids, serialized as an "id" attribute with nested "iu" elements.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class InstallableUnitSoftware extends ModelObject implements Comparable<InstallableUnitSoftware> {

	private String id;
	private SortedSet<InstallableUnitID> ius;

	public InstallableUnitSoftware() {
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setIUs(SortedSet<InstallableUnitID> ius) {
		this.ius = ius;
	}

	@XmlElement(name = "iu")
	public SortedSet<InstallableUnitID> getIUs() {
		return ius;
	}

	/**
	 * Orders by id only, so a sorted set holds at most one software per id, whatever units each
	 * contains.
	 */
	public int compareTo(InstallableUnitSoftware o) {
		if (this == o) {
			return 0;
		}
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
