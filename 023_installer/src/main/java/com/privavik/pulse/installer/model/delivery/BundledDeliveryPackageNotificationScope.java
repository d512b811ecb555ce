/*
 * Names two notification scopes, WORKSPACE and INSTALL, with no fields.
 */
package com.privavik.pulse.installer.model.delivery;

public enum BundledDeliveryPackageNotificationScope {
	WORKSPACE, INSTALL;
}
