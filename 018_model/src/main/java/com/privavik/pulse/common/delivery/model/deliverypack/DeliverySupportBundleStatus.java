/*
 * Lifecycle states of a support bundle, each with a capitalized display label returned by
 * getLabel.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliverySupportBundleStatus {
	UNREAD("Unread"), OPEN("Open"), DELETED("Deleted"), CLOSED("Closed");

	private final String label;

	private DeliverySupportBundleStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

}
