/*
 * Root element targets, holding EclipseVersion entries read from version child elements. With
 * natural ordering, the set is ordered by EclipseVersion.compareTo, highest eclipse version first.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="targets")
public class EclipseTargets {

	private SortedSet<EclipseVersion> eclipseVersions;
	
	@XmlElement(name="version")
	public SortedSet<EclipseVersion> getEclipseTargets() {
		return eclipseVersions;
	}
	
	public void setEclipseTargets( SortedSet<EclipseVersion> eclipseVersions ) {
		this.eclipseVersions = eclipseVersions;
	}
	
}
