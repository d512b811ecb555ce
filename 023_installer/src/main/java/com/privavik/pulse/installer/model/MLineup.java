/*
 * Groups the data of one lineup: a sorted set of artifacts, a product file path and add-on
 * capabilities, each set and read directly.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MLineup implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private SortedSet<MArtifacts> artifacts;
	private MPathValued productFile;
	private MAddonCapabilities addonCapabilities;

	public SortedSet<MArtifacts> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(SortedSet<MArtifacts> artifacts) {
		this.artifacts = artifacts;
	}

	public MPathValued getProductFile() {
		return productFile;
	}

	public void setProductFile(MPathValued productFile) {
		this.productFile = productFile;
	}

	public void setAddonCapabilities(MAddonCapabilities addonCapabilities) {
		this.addonCapabilities = addonCapabilities;
	}

	public MAddonCapabilities getAddonCapabilities() {
		return addonCapabilities;
	}
}
