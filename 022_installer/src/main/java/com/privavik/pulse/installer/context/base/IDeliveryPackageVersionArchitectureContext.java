/*
 * Holds the BundledDeliveryPackageVersionTarget chosen for the install: setArchitecture stores it
 * and getArchitecture reads it back.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;

public interface IDeliveryPackageVersionArchitectureContext extends ITypedContext {

	void setArchitecture(BundledDeliveryPackageVersionTarget target);

	BundledDeliveryPackageVersionTarget getArchitecture();

}
