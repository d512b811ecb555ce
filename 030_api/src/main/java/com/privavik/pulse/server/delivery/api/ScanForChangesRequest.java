/*
 * Collects the paths a model scan should cover; getPathsToScan returns the list itself, so later
 * additions stay visible to holders.
 */
package com.privavik.pulse.server.delivery.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Describes the paths to scan for changes.
 */
public class ScanForChangesRequest {
	private List<IPath> paths;

	public ScanForChangesRequest() {
		this.paths = new ArrayList<IPath>();
	}

	public void addPathToScan(IPath path) {
		paths.add(path);
	}
	
	public List<IPath> getPathsToScan() {
		return paths;
	}

}
