/*
 * The three update schedules a policy can name in its update-frequency element.
 */
package com.privavik.pulse.common.delivery.model.policy;

public enum UpdateFrequency {
	HOURLY,
	DAILY,
	WEEKLY
}
