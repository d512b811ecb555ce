/*
 * Describes a required feature by id, filter and either an exact version or a version range,
 * shaped so that the two are never marshaled together. getVersion hides emptyVersion, getRange
 * hides the range once a real version is set, and getFullRange folds both into one range for
 * matching.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Simple feature capability.
 */
public class FeatureCapability extends ModelObject implements Comparable<FeatureCapability> {
	private String id;
	private Version version;
	private VersionRange range;
	private String filter;
	
	/**
	 * Orders by id only, so in a sorted set two capabilities with the same id but different
	 * versions count as one.
	 */
	public int compareTo(FeatureCapability other) {
		if (this == other) {return 0; }
		return CompareUtil.nullSafeCompare(this.getId(), other.getId());
	}
	
	public FeatureCapability(){		
	}
	
	public void setVersion(Version version) {
		this.version = version;
	}
	@XmlAttribute
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		if(version == null) {
			return null;
		} else if(Version.emptyVersion.equals(version)) {
			return null;
		} else {
			return version;
		}
	}
	
	/**
	 * Null whenever a non-empty version is set; with no version or emptyVersion, a missing range
	 * reads as VersionRange.emptyRange.
	 */
	@XmlAttribute
	@XmlJavaTypeAdapter(VersionRangeXmlAdapter.class)
	public VersionRange getRange() {
		if(version != null && !Version.emptyVersion.equals(version)) {
			return null;
		} else if (range == null && (version == null || Version.emptyVersion.equals(version))) {
			return VersionRange.emptyRange;
		} else {
			return range;
		}
	}
	/**
	 * An exact version becomes a one-point inclusive range, e.g. 1.2.0 gives [1.2.0, 1.2.0]; a
	 * missing range becomes emptyRange.
	 */
	public VersionRange getFullRange() {
		if(version != null && !Version.emptyVersion.equals(version)) {
			return new VersionRange(version, true, version, true);
		} 
		if(range == null) {
			return VersionRange.emptyRange;
		} else {
			return range;
		}
	}
	public void setRange(VersionRange range) {
		this.range = range;
	}
	public void setId(String id) {
		this.id = id;
	}
	@XmlAttribute
	public String getId() {
		return id;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	@XmlAttribute
	public String getFilter() {
		return filter;
	}	
}
