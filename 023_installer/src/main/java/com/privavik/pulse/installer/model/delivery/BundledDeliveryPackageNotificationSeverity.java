package com.privavik.pulse.installer.model.delivery;

/**
 * Same constant names as the server's notification severities, which are mapped by name.
 */
public enum BundledDeliveryPackageNotificationSeverity {
	INFO, WARNING, SEVERE
}
