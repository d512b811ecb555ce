/*
 * Names a dependency on a third-party library by id, with an optional version range serialized
 * through VersionRangeXmlAdapter.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class ThirdPartyLibraryDependency extends ModelObject implements Comparable<ThirdPartyLibraryDependency> {

	private String id;
	private VersionRange range;

	public ThirdPartyLibraryDependency() {
	}

	public ThirdPartyLibraryDependency(String id) {
		super();
		this.id = id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setRange(VersionRange range) {
		this.range = range;
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(VersionRangeXmlAdapter.class)
	public VersionRange getRange() {
		return range;
	}

	/**
	 * Since only ids are compared, two dependencies on the same id with different ranges count as
	 * duplicates in a sorted set, and only the first one added is kept.
	 */
	public int compareTo(ThirdPartyLibraryDependency o) {
		if (this == o)
			return 0;
		// ranges are ignored
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
