/*
 * Describes a dependency on another software pack by id, with an optional version range, title and
 * artifacts-only flag. JAXB annotations on the getters map these to XML. Instances are ordered by
 * id alone, and CompareUtil handles null ids.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class SoftwarePackDependency extends ModelObject implements Comparable<SoftwarePackDependency> {
	private String id;
	private String title;
	private VersionRange range;
	private FlagValue artifactsOnly;

	public SoftwarePackDependency() {

	}

	public SoftwarePackDependency(String id) {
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

	@XmlAttribute
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int compareTo(SoftwarePackDependency o) {
		if (this == o)
			return 0;
		// Two dependencies with the same id compare as 0 even when their ranges differ.
		return CompareUtil.nullSafeCompare(this.getId(), o.getId());
	}

	@Override
	public String toString() {
		return "{" + id + " " + range + "}";
	}

	public void setArtifactsOnly(FlagValue artifactsOnly) {
		this.artifactsOnly = artifactsOnly;
	}
	
	@XmlElement(name="artifactsOnly")
	public FlagValue getArtifactsOnly() {
		return artifactsOnly;
	}

	/**
	 * True whenever any flag value is set, whatever that value is.
	 */
	public boolean hasArtifactsOnly() {
		return artifactsOnly != null;
	}
}
