package com.privavik.pulse.installer.model.delivery;

/**
 ** Notification display frequencies, each with its period in milliseconds.
 **/
public enum BundledDeliveryPackageNotificationFrequency {

	
	/**
	 * DAILY is 86,400,000 ms and WEEKLY is 604,800,000 ms.
	 */
	DAILY  (1000L * 60L * 60L * 24L), 
	WEEKLY (1000L * 60L * 60L * 24L * 7L);

	private long value;

	private BundledDeliveryPackageNotificationFrequency(long value) {
		this.value = value;
	}

	public long getValue() {
		return this.value;
	}
}
