package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A pack version component that the environmental policy adds to every package, by id. Ordered
 * by id.
 */
public class EnvironmentalPolicyComponent implements Comparable<EnvironmentalPolicyComponent> {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(EnvironmentalPolicyComponent other) {
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(id, other.id);
	}
}
