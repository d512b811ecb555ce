/*
 * JAXB root element "jetbrains-package-diff" holding one package version and a sorted set of
 * per-version diffs. The update servlet reads it back from a file. The version is written as an
 * attribute through VersionXmlAdapter, and each diff is a "diff" element inside a "packages"
 * wrapper.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

@XmlRootElement(name = "jetbrains-package-diff")
public class JetbrainsPackageDiff {
	private Version version;
	/**
	 * A SortedSet, so diffs come out in their own sort order, not in the order they were added.
	 */
	private SortedSet<JetbrainsPackageVersionDiff> differences;
	
	public JetbrainsPackageDiff() {
		super();
	}

	
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	@XmlAttribute(name = "version")
	public Version getVersion() {
		return version;
	}
	
	public void setVersion(Version version) {
		this.version = version;
	}	

	@XmlElementWrapper(name = "packages")
	@XmlElement(name = "diff")
	public SortedSet<JetbrainsPackageVersionDiff> getDifferences() {
		return differences;
	}
	
	public void setDifferences(SortedSet<JetbrainsPackageVersionDiff> differences) {
		this.differences = differences;
	}

}
