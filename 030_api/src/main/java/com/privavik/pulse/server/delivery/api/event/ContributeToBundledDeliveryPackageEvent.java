package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

/**
 * An event that lets listeners contribute to the bundled delivery package built from a delivery package.
 */

public class ContributeToBundledDeliveryPackageEvent extends EventBusEvent {

	private DeliveryPackage deliveryPackage;
	private BundledDeliveryPackage bdp;

	public ContributeToBundledDeliveryPackageEvent(
			DeliveryPackage deliveryPackage,
			BundledDeliveryPackage bdp) {
		this.deliveryPackage = deliveryPackage;
		this.bdp = bdp;
	}

	public DeliveryPackage getSourceDeliveryPackage() {
		return deliveryPackage;
	}
	
	/**
	 * Returns the instance given to the constructor, not a copy, so contributions made through it
	 * land in the sender's package.
	 */
	public BundledDeliveryPackage getTargetBundledDeliveryPackage() {
		return bdp;
	}
}
