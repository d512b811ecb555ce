/*
 * Holds one version's software diffs as a JAXB bean: the version goes through VersionXmlAdapter
 * into a version attribute, and each list entry becomes one <software> element. Instances order by
 * that version, so sorting a collection of them runs from the lowest version up.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * The software changes from one promoted package version (the client's) to the current one: a
 * <diff version="..."> of jetbrains-package-diff.xml, ordered by that version.
 */
public class JetbrainsPackageVersionDiff implements Comparable<JetbrainsPackageVersionDiff> {

	/**
	 * Null until set. compareTo dereferences it on both sides, so both objects being compared need
	 * a version.
	 */
	private Version version;
	private List<JetbrainsPackageSoftwareDiff> softwareDiff;

	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	@XmlAttribute(name = "version")
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlElement(name = "software")
	public List<JetbrainsPackageSoftwareDiff> getSoftwareDiff() {
		return softwareDiff;
	}

	public void setSoftwareDiff(List<JetbrainsPackageSoftwareDiff> softwareDiff) {
		this.softwareDiff = softwareDiff;
	}

	@Override
	public int compareTo(JetbrainsPackageVersionDiff other) {
		// Uses OSGi Version ordering (major, minor, micro, then qualifier), so a diff for 1.0.0
		// sorts before one for 1.1.0.
		return version.compareTo(other.version);
	}
}
