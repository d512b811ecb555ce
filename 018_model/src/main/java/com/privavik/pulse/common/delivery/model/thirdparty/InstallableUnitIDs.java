/*
 * XML root "ius" holding two sorted collections: software entries, each grouping units under an
 * id, and a flat set of unit ids. The lookup methods scan these sets linearly and return null
 * rather than an empty result when nothing matches.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.osgi.framework.Version;

@XmlRootElement(name = "ius")
public class InstallableUnitIDs extends ModelObject {

	private SortedSet<InstallableUnitSoftware> allSoftware;
	private SortedSet<InstallableUnitID> ius;

	public void setAllSoftware(SortedSet<InstallableUnitSoftware> allSoftware) {
		this.allSoftware = allSoftware;
	}

	@XmlElement(name = "software")
	public SortedSet<InstallableUnitSoftware> getAllSoftware() {
		return allSoftware;
	}

	public void setIUs(SortedSet<InstallableUnitID> ius) {
		this.ius = ius;
	}

	@XmlElement(name = "iu")
	public SortedSet<InstallableUnitID> getIUs() {
		return ius;
	}

	/**
	 * Returns the first software whose id equals the argument, or null when the set is unset or
	 * has no match.
	 */
	public InstallableUnitSoftware getSoftware(String id) {
		if (allSoftware == null)
			return null;
		for (InstallableUnitSoftware software : allSoftware) {
			if (software.getId().equals(id))
				return software;
		}
		return null;
	}

	public SortedSet<InstallableUnitID> getIU(String id, Version version) {
		if (ius == null || id == null)
			return null;
		// An empty version acts as a wildcard. For example, getIU("a", Version.emptyVersion)
		// returns every version of "a", while a concrete version returns only exact matches.
		if (Version.emptyVersion.equals(version))
			version = null;
		// Stays null until the first match, so callers get null rather than an empty set when
		// nothing matches.
		SortedSet<InstallableUnitID> result = null;
		for (InstallableUnitID iu : ius) {
			if (id.equals(iu.getId()) && (version == null || version.equals(iu.getVersion()))) {
				if (result == null)
					result = new TreeSet<InstallableUnitID>();
				result.add(iu);
			}
		}
		return result;
	}
}
