/*
 * Mutable holder that pairs a software pack version with a set of p2 artifact keys. The setters
 * store the given references as they are, and the getters return null until those setters are
 * called.
 */
package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * Describes details about what's included in a delta pack.
 * 
 */
public class DeltaPackDetails {

	private SoftwarePackVersion pack;
	
	private Set<IArtifactKey> artifacts;

	public void setPack(SoftwarePackVersion pack) {
		this.pack = pack;
	}
	
	public void setArtifacts(Set<IArtifactKey> artifacts) {
		this.artifacts = artifacts;
	}
	
	public SoftwarePackVersion getPack() {
		return pack;
	}
	
	public Set<IArtifactKey> getArtifacts() {
		return artifacts;
	}
	
}
