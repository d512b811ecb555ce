/*
 * Ranks notification severity with the numeric values 100, 200 and 300, so by getValue SEVERE is
 * above WARNING and WARNING is above INFO.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageNotificationSeverity {
	INFO(100), WARNING(200), SEVERE(300);

	private final int value;

	DeliveryPackageNotificationSeverity(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
}
