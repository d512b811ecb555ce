/*
 * Receives the provisioning plan from the first successful resolution.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;

public interface IStopOnFirstResolutionCallback {

	public void resolvedFirst(IProvisioningPlan plan);

}
