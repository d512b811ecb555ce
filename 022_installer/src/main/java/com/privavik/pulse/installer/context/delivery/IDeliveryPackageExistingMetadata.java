package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

/**
 * Provider for the installed delivery package metadata.
 * This shall be used during delivery package install/upgrade.
 *
 */
public interface IDeliveryPackageExistingMetadata extends ITypedContext {

	/**
	 * sets the metadata of the existing installed delivery package.
	 */
	void setExistingPackageMetadata(BundledDeliveryPackage pkg);
	
	/**
	 * @return the metadata of the existing installed delivery package.
	 */
	BundledDeliveryPackage getExistingPackageMetadata();
}
