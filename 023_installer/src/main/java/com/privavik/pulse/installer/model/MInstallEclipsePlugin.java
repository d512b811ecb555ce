/*
 * Serializable pairing of supported platforms with a sorted set of Eclipse targets. The setter
 * stores the given set itself, so the targets' ordering is whatever that set was built with, and
 * later changes to it show here.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MInstallEclipsePlugin implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private MSupportedPlatforms supportedPlatforms;
	private SortedSet<MEclipseTarget> eclipseTargets;

	public void setEclipseTargets(SortedSet<MEclipseTarget> eclipseTargets) {
		this.eclipseTargets = eclipseTargets;
	}
	
	public SortedSet<MEclipseTarget> getEclipseTargets() {
		return eclipseTargets;
	}
	
	public void setSupportedPlatforms(MSupportedPlatforms supportedPlatforms) {
		this.supportedPlatforms = supportedPlatforms;
	}
	
	public MSupportedPlatforms getSupportedPlatforms() {
		return supportedPlatforms;
	}
}
