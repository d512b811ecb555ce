/*
 * Describes how often a notification may be shown: whether displays are limited, how many there
 * may be, and a frequency constant. toXML writes the three values as attributes of a given
 * element, fromXML parses them back with DAILY as the default frequency, and compareTo orders
 * intervals by flag, then count, then frequency.
 */
package com.privavik.pulse.installer.model.delivery;

import com.privavik.pulse.installer.model.CompareUtil;

import org.w3c.dom.Element;

public class BundledDeliveryPackageNotificationDisplayInterval implements Comparable<BundledDeliveryPackageNotificationDisplayInterval> {

	private boolean limitDisplays;
	private int numberOfDisplays;
	private BundledDeliveryPackageNotificationFrequency frequency;
	
	public boolean isLimitDisplays() {
		return limitDisplays;
	}

	public void setLimitDisplays(boolean limitDisplays) {
		this.limitDisplays = limitDisplays;
	}

	public int getNumberOfDisplays() {
		return numberOfDisplays;
	}

	public void setNumberOfDisplays(int numberOfDisplays) {
		this.numberOfDisplays = numberOfDisplays;
	}

	public BundledDeliveryPackageNotificationFrequency getFrequency() {
		return frequency;
	}

	public void setFrequency(BundledDeliveryPackageNotificationFrequency frequency) {
		this.frequency = frequency;
	}
	
	public void toXML(Element bundledPackageNotificationDisplayIntervalElement) {
		// The flag is written as the text true or false, and only true reads back as true.
		bundledPackageNotificationDisplayIntervalElement.setAttribute("limit-displays", (this.limitDisplays) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		bundledPackageNotificationDisplayIntervalElement.setAttribute("number-displays", String.valueOf(this.numberOfDisplays));
		// frequency must be non-null here, because name() is called on it.
		bundledPackageNotificationDisplayIntervalElement.setAttribute("frequency", this.frequency.name());
	}
	
	public static BundledDeliveryPackageNotificationDisplayInterval fromXML(Element bundledPackageDisplayIntervalElement) {
		BundledDeliveryPackageNotificationDisplayInterval bpnd = new BundledDeliveryPackageNotificationDisplayInterval();
		
		// Only the exact text true gives true; TRUE, yes or a missing attribute all give false.
		bpnd.limitDisplays = "true".equals((bundledPackageDisplayIntervalElement.getAttribute("limit-displays")));
		// A missing or non-numeric count makes Integer.parseInt throw NumberFormatException, so
		// this attribute is required.
		bpnd.numberOfDisplays = Integer.parseInt(bundledPackageDisplayIntervalElement.getAttribute("number-displays"));
		//if frequency not set, set to daily by default
		if (bundledPackageDisplayIntervalElement.getAttribute("frequency") != null
				&& bundledPackageDisplayIntervalElement.getAttribute("frequency").length() > 0) {
			// Matching ignores case, so weekly becomes WEEKLY and matches that constant; text that
			// matches no constant leaves frequency null.
			String frequency = bundledPackageDisplayIntervalElement.getAttribute("frequency").toString().toUpperCase();
			for (BundledDeliveryPackageNotificationFrequency entry: BundledDeliveryPackageNotificationFrequency.values())  {
				if (frequency.equals(entry.name().toUpperCase())) {
					bpnd.frequency = entry;
					break;
				}
			}
		} else {
			bpnd.frequency = BundledDeliveryPackageNotificationFrequency.DAILY;
		}
		
		return bpnd;
	}

	public int compareTo(BundledDeliveryPackageNotificationDisplayInterval bundledPackageDisplayInterval) {

		if(bundledPackageDisplayInterval == null) {
			throw new NullPointerException();
		}
		
		if(this == bundledPackageDisplayInterval) {
			return 0;
		}
		
		int result;
		
		// Boolean ordering places intervals with the flag false before those with the flag true.
		result = Boolean.valueOf(this.limitDisplays).compareTo(Boolean.valueOf(bundledPackageDisplayInterval.limitDisplays));
		if(result != 0) {
			return result;
		}				
		
		// Counts are compared with > and < instead of being subtracted, so extreme values such as
		// Integer.MIN_VALUE cannot overflow the result.
		if(this.numberOfDisplays > bundledPackageDisplayInterval.numberOfDisplays) {
			return 1;
		}
		
		if(this.numberOfDisplays < bundledPackageDisplayInterval.numberOfDisplays) {
			return -1;
		}
		
		return CompareUtil.nullSafeCompare(this.frequency, bundledPackageDisplayInterval.frequency);
	}
}
