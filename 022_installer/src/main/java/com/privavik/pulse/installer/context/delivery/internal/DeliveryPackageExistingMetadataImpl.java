package com.privavik.pulse.installer.context.delivery.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageExistingMetadata;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the metadata of the delivery package already installed in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class DeliveryPackageExistingMetadataImpl extends TypedContext implements IDeliveryPackageExistingMetadata {

	private static final String EXISTING_DELIVERY_PACKAGE = "existing_delivery_package";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public BundledDeliveryPackage getExistingPackageMetadata() {
		return (BundledDeliveryPackage) data.getData(EXISTING_DELIVERY_PACKAGE);
	}

	public void setExistingPackageMetadata(BundledDeliveryPackage value) {
		data.setData(EXISTING_DELIVERY_PACKAGE, value);
	}
}
