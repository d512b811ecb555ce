package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One capability flag of a pack version: its id and value text. Ordered by id, so a set keeps one
 * value per id.
 */
public class SoftwarePackVersionCapability extends ModelObject implements Comparable<SoftwarePackVersionCapability> {

	private String id;
	private String value;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(SoftwarePackVersionCapability other) {
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(id, other.id);
	}
}
