/*
 * Holds one license group's figures: seats in use, seats owned, and the latest expiration time in
 * milliseconds. Instances are ordered by group name, or by title when either group is null, which
 * sets the order in which CheckLicensesUsage walks its sorted set.
 */
package com.privavik.pulse.server.delivery.ws.license;

public class LicenseUsage implements Comparable<LicenseUsage> {

	private String licenseGroup;

	private String title;

	private int usage;

	private int seatsCount;

	private long lastExpirationDate;

	public LicenseUsage(String licenseGroup, String title, int usage,
			int seatsCount, long lastExpirationDate2) {
		this.licenseGroup = licenseGroup;
		this.title = title;
		this.usage = usage;
		this.seatsCount = seatsCount;
		this.lastExpirationDate = lastExpirationDate2;
	}

	public String getLicenseGroup() {
		return licenseGroup;
	}

	public String getTitle() {
		return title;
	}

	public int getUsage() {
		return usage;
	}

	public int getSeatsCount() {
		return seatsCount;
	}

	public void setSeatsCount(int seatsCount2) {
		this.seatsCount = seatsCount2;
	}

	public long getLastExpirationDate() {
		return lastExpirationDate;
	}

	public void setLastExpirationDate(long lastExpirationDate) {
		this.lastExpirationDate = lastExpirationDate;
	}

	/**
	 * Equal group names compare as 0, so a sorted set keeps only one usage per group.
	 */
	public int compareTo(LicenseUsage object2) {
		if (this == object2)
			return 0;
		if (licenseGroup != null && object2.licenseGroup != null) {
			return licenseGroup.compareTo(object2.licenseGroup);
		} else {
			return getTitle().compareTo(object2.getTitle());
		}
	}

}
