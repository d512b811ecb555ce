package com.privavik.pulse.server.delivery.model;

/**
 * The period a correlation count covers, stored by ordinal.
 */
public enum PersistentCorrelationResolution {
	DAY(24L * 60 * 60 * 1000), WEEK(7L * 24 * 60 * 60 * 1000), MONTH(30L * 24 * 60 * 60 * 1000);

	private final long msBackInTime;

	private PersistentCorrelationResolution(long msBackInTime) {
		this.msBackInTime = msBackInTime;
	}

	/**
	 * The length of one period in milliseconds (a month counts 30 days).
	 */
	public long getMsBackInTime() {
		return msBackInTime;
	}
}
