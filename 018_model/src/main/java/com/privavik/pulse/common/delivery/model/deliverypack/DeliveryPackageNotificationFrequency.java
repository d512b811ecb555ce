/*
 * Offers the two notification frequency choices, each carrying a human-readable label returned by
 * getName rather than the constant's own name.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageNotificationFrequency {

	DAILY("At most once daily"), WEEKLY("At most once weekly");

	private final String name;

	DeliveryPackageNotificationFrequency(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
