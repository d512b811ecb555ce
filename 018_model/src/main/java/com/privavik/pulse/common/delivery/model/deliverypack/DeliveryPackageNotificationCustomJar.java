/*
 * Records a jar shipped with a notification, written as path and checksum attributes in the
 * model's XML. Because ties on path are broken by checksum, the same path with two checksums gives
 * two distinct entries in a sorted set.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A jar shipped with a notification: its path in the package content and its checksum.
 */
public class DeliveryPackageNotificationCustomJar extends ModelObject implements
		Comparable<DeliveryPackageNotificationCustomJar> {

	private String path;
	private String checksum;

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Ordered by path, then checksum.
	 */
	@Override
	public int compareTo(DeliveryPackageNotificationCustomJar other) {
		// A null argument fails at once with NullPointerException instead of being ordered.
		if (other == null)
			throw new NullPointerException();
		if (this == other)
			return 0;
		// Checksum is compared only when paths tie; for example, two entries for lib/a.jar are
		// ordered by their checksums.
		int result = CompareUtil.nullSafeCompare(path, other.path);
		if (result != 0)
			return result;
		return CompareUtil.nullSafeCompare(checksum, other.checksum);
	}
}
