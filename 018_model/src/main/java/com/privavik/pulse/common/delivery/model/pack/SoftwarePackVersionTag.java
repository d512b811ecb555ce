/*
 * Holds one tag id of a pack version as the id attribute. Ordering by id alone makes a sorted set
 * keep each id once.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A tag of a pack version, by id. Ordered by id.
 */
public class SoftwarePackVersionTag extends ModelObject implements Comparable<SoftwarePackVersionTag> {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(SoftwarePackVersionTag other) {
		// The identity shortcut returns 0 without consulting the id.
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(id, other.id);
	}
}
