package com.privavik.pulse.installer.context.delivery.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the metadata of the delivery package the installer carries in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class DeliveryPackageMetaContextImpl extends TypedContext implements IDeliveryPackageMetaContext {

	private static final String DELIVERY_PACKAGE = "delivery_package";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public BundledDeliveryPackage getPackage() {
		return (BundledDeliveryPackage) data.getData(DELIVERY_PACKAGE);
	}

	public void setPackage(BundledDeliveryPackage value) {
		data.setData(DELIVERY_PACKAGE, value);
	}
}
