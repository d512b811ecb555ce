/*
 * Holds how often and how many times a delivery-package notification is shown, bound to XML
 * through JAXB annotations on the getters: a disabled flag element plus limitDisplays,
 * number-displays and frequency attributes. compareTo orders instances over all four fields,
 * disabled first, then limitDisplays, the display count and frequency, so they can sit in sorted
 * collections. equals and hashCode use a smaller set of fields: whether a disabled flag is
 * present, and the frequency.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackageNotificationDisplayInterval implements
		Comparable<DeliveryPackageNotificationDisplayInterval> {

	private FlagValue disabled;

	private boolean limitDisplays;

	private int numberOfDisplays;

	private DeliveryPackageNotificationFrequency frequency;

	@XmlElement(name = "disabled")
	public FlagValue getDisabled() {
		return disabled;
	}

	public void setDisabled(FlagValue disabled) {
		this.disabled = disabled;
	}

	@XmlAttribute(name = "limitDisplays")
	public boolean isLimitDisplays() {
		return limitDisplays;
	}

	public void setLimitDisplays(boolean limitDisplays) {
		this.limitDisplays = limitDisplays;
	}

	@XmlAttribute(name = "number-displays")
	public int getNumberOfDisplays() {
		return numberOfDisplays;
	}

	public void setNumberOfDisplays(int numberOfDisplays) {
		this.numberOfDisplays = numberOfDisplays;
	}

	@XmlAttribute(name = "frequency")
	public DeliveryPackageNotificationFrequency getFrequency() {
		return frequency;
	}

	public void setFrequency(DeliveryPackageNotificationFrequency frequency) {
		this.frequency = frequency;
	}

	/**
	 * True when a disabled flag value is set at all, whatever that flag holds; equals and hashCode
	 * use only this presence, not the flag's content.
	 */
	public boolean hasDisabled() {
		if (disabled != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeliveryPackageNotificationDisplayInterval other = (DeliveryPackageNotificationDisplayInterval) obj;
		if (hasDisabled() != other.hasDisabled())
			return false;
		if (getFrequency() != other.getFrequency())
			return false;
		if (frequency != other.frequency)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the hash codes Boolean uses for true and false, so a present flag
		// contributes 1231 before the frequency is multiplied in.
		result = prime * result + (hasDisabled() ? 1231 : 1237);
		result = prime * result + ((frequency == null) ? 0 : frequency.hashCode());
		return result;
	}

	@Override
	public int compareTo(DeliveryPackageNotificationDisplayInterval other) {

		// The Comparable contract requires a NullPointerException for a null argument.
		if (other == null) {
			throw new NullPointerException();
		}

		if (this == other) {
			return 0;
		}

		int disabledCompare = CompareUtil.nullSafeCompare(disabled,
				other.disabled);
		if (disabledCompare != 0) {
			return disabledCompare;
		}

		// Boolean ordering puts false before true, so an interval without a display limit sorts
		// ahead of one with a limit.
		int limitDisplaysCompare = Boolean.valueOf(limitDisplays).compareTo(
				Boolean.valueOf(other.limitDisplays));
		if (limitDisplaysCompare != 0) {
			return limitDisplaysCompare;
		}

		// Explicit comparisons instead of subtraction avoid int overflow when the counts are far
		// apart, e.g. Integer.MIN_VALUE against 1.
		if (numberOfDisplays > other.numberOfDisplays) {
			return 1;
		}

		if (numberOfDisplays < other.numberOfDisplays) {
			return -1;
		}

		return CompareUtil.nullSafeCompare(frequency, other.frequency);
	}

}
