/*
 * Receives each target architecture set as resolution succeeds or fails for it, and tells the
 * resolver whether to halt after a failure.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;

public interface IPackageResolutionDetailsCallback {

	public void addResolvedTargetPackageArchitectures(TargetPackageArchitectures tp);

	public void addFailedTargetPackageArchitectures(TargetPackageArchitectures tp);

	public boolean shouldStopOnError();

}
