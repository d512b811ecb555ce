/*
 * A value with no state: every instance equals every other, shares one hash code and compares as
 * 0, so a set holds at most one.
 */
package com.privavik.pulse.common.delivery.model;

public class FlagValue extends ModelObject implements Comparable<FlagValue> {
	
	public FlagValue() {
	}
	
	@Override
	public int hashCode() {
		return 1009;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof FlagValue;
	}
	
	@Override
	public int compareTo(FlagValue otherFlag) {
		if(otherFlag == null) {
			throw new NullPointerException();
		}
		return 0;
	}

}
