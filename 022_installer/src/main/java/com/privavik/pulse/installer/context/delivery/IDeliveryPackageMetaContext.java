package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

/**
 * allows retrieving the delivery package metadata.
 * This package metadata is retrieved from the packaged installer
 *
 */
public interface IDeliveryPackageMetaContext extends ITypedContext {

	/**
	 * @return the {@link BundledDeliveryPackage} instance retrieved from delivery package
	 * installer jar during run. This shall not be used for the installed package metadata.
	 */
	BundledDeliveryPackage getPackage();

	/**
	 * sets the package metadata
	 */
	void setPackage(BundledDeliveryPackage pkg);
}
