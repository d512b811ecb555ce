/*
 * Lists the three update-check intervals, hourly, daily and weekly, as enum constants.
 */
package com.privavik.pulse.installer.model.delivery;

public enum BundledDeliveryUpdateCheckFrequency {
	HOURLY, DAILY, WEEKLY
}
