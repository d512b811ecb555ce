/*
 * Turns a software description into a bundled software record by querying installable units;
 * LazyP2SoftwareDescription returns null when nothing matches.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;

public interface ISoftwareDescription {

	public BundledDeliveryPackageVersionSoftware resolveSoftware(IQueryable<IInstallableUnit> queryable);

}
