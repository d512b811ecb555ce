/*
 * Mutable bean pairing a list of update-site entries with a list of include entries; the setters
 * store the given lists themselves and the getters return them, null until set.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MBundleArtifacts {

	private ArrayList<MUpdateSite> updateSite;
	private ArrayList<MBundleArtifactsInclude> includes;

	public ArrayList<MUpdateSite> getUpdateSite() {
		return updateSite;
	}

	public void setUpdateSite(ArrayList<MUpdateSite> updateSite) {
		this.updateSite = updateSite;
	}

	public void setIncludes(ArrayList<MBundleArtifactsInclude> includes) {
		this.includes = includes;
	}

	public ArrayList<MBundleArtifactsInclude> getIncludes() {
		return includes;
	}
}
