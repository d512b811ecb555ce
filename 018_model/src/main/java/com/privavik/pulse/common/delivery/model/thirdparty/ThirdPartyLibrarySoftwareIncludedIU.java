package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An installable unit of the library that is installed along with an exposed unit, by id.
 * Ordered by id.
 */
public class ThirdPartyLibrarySoftwareIncludedIU extends ModelObject
		implements Comparable<ThirdPartyLibrarySoftwareIncludedIU> {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int compareTo(ThirdPartyLibrarySoftwareIncludedIU o) {
		if (this == o)
			return 0;
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
