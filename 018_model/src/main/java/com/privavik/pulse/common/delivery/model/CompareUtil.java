package com.privavik.pulse.common.delivery.model;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Comparator utility methods
 */
public class CompareUtil {

	/**
	 * Compare two comparable object, taking into account the possibility that they may be null
	 * @param one
	 * @param other
	 * @return a negative value if one < other, a positive value if one > other, else 0
	 */
	public static <T> int nullSafeCompare(T one, T other) {
		// Null sorts before any non-null value, which is the reverse of AlphanumericComparator.
		if (one == null) {
			if (other == null)
				return 0;
			return -1;
		}
		if (other == null)
			return 1;
		if (one instanceof Comparable && other instanceof Comparable) {
			return ((Comparable) one).compareTo((Comparable) other);
		}
		// Values that are not both Comparable fall back to comparing their toString() text.
		return one.toString().compareTo(other.toString());
	}
	
	/**
	 * Compare two VersionRange objects, which cannot be cast to Comparable
	 * @param one
	 * @param other
	 * @return a negative value if one < other, a positive value if one > other, else 0
	 */
	public static int nullSafeCompare(VersionRange one, VersionRange other) {
		if (one == null) {
			if (other == null)
				return 0;
			return -1;
		}
		if (other == null)
			return 1;
		
		// Keys are compared in order: minimum, whether the minimum is included, maximum, whether
		// the maximum is included.
		int value = one.getMinimum().compareTo(other.getMinimum());
		if (value != 0)
			return value;
		
		// The flags box to Boolean, where false sorts before true.
		value = nullSafeCompare(one.getIncludeMinimum(), other.getIncludeMinimum());
		if (value != 0)
			return value;
		
		value = one.getMaximum().compareTo(other.getMaximum());
		if (value != 0)
			return value;
		
		return nullSafeCompare(one.getIncludeMaximum(), other.getIncludeMaximum());
	}
	
	/**
	 * Two nulls are equal. Otherwise the result comes from one.equals(other).
	 */
	public static boolean equalsWithNull(Object one, Object other) {
		if (one == null) {
			if (other == null)
				return true;
			return false;
		} 
		
		if (other == null) {
			return false;
		}
		
		return one.equals(other);
	}
}
