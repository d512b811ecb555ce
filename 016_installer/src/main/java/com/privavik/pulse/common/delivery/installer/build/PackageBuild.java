/*
 * Collects the outcome of building one resolved package. Statuses and build results are added as
 * the build runs. The delivery package and build context come from the resolution passed in, which
 * must not be null.
 */
package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.tools.installer.model.BuildResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Results of a build
 * 
 */
public class PackageBuild extends PackageActivityResult {

	private final List<IStatus> statuses = new ArrayList<IStatus>();
	private PackageResolution resolution;
	/**
	 * A HashSet, so results that are equal are kept once, and getBuildResults hands out this same
	 * set.
	 */
	private Set<BuildResult> buildResults = new HashSet<BuildResult>();
	
	public PackageBuild(PackageResolution resolution) {
		super(resolution.getDeliveryPackage(), resolution.getBuildContext());
		this.resolution = resolution;
	}
	
	public PackageResolution getResolution() {
		return resolution;
	}
	
	/**
	 * Fails as soon as any recorded status has ERROR severity; with no statuses it succeeds.
	 */
	@Override
	public boolean isSuccess() {
		for (IStatus status : statuses) {
			if (status.matches(IStatus.ERROR)) {
				return false;
			}
		}
		return true;
	}
	
	public void addStatus(IStatus status) {
		statuses.add(status);
	}

	/**
	 * With no statuses this returns OK_STATUS. Otherwise every recorded status becomes a child of
	 * one MultiStatus titled with the package's branding title.
	 */
	@Override
	public IStatus getStatus() {
		if (statuses.isEmpty()) {
			return Status.OK_STATUS;
		} else {
			return new MultiStatus("com.privavik.pulse.common.delivery.installer", 127,
					statuses.toArray(new IStatus[statuses.size()]),
					"Failed build for " + getDeliveryPackage().getBranding().getTitle(), null);
		}
	}

	public void addBuildResult(BuildResult buildResult) {
		buildResults.add(buildResult);
	}
	
	public Set<BuildResult> getBuildResults() {
		return buildResults;
	}
	
}
