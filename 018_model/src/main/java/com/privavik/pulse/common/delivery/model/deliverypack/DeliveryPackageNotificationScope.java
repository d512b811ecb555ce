/*
 * Declares the two notification scope values; the scope type adapter writes them to XML in lower
 * case.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageNotificationScope {

	WORKSPACE, INSTALL

}
