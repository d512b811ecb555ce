package com.privavik.pulse.installer.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public class CompareUtil {
    /**
     * null sorts before any value, and two nulls are equal.
     */
    public static <T> int nullSafeCompare(T o1, T o2) {
        if (o1 == null) {
            if (o2 == null)
                return 0;
            // consider null to be smaller than not-null
            return -1;
        }
        if (o2 == null)
            return 1;
        // Both values must be mutually comparable, or the raw compareTo throws ClassCastException.
        if (o1 instanceof Comparable && o2 instanceof Comparable) {
            return ((Comparable) o1).compareTo((Comparable) o2);
        } else {
            // Values that are not Comparable fall back to comparing their toString text.
            return o1.toString().compareTo(o2.toString());
        }
    }

    /**
     * Ranges are ordered by minimum, then minimum inclusion, then maximum, then maximum inclusion.
     */
    public static int nullSafeCompare(VersionRange o1, VersionRange o2) {
        // null support
        if (o1 == null) {
            if (o2 == null)
                return 0;
            // consider null to be smaller than not-null
            return -1;
        }
        if (o2 == null)
            return 1;

        // minimums
        int i = o1.getMinimum().compareTo(o2.getMinimum());
        if (i != 0)
            return i; // return when we have difference

        // min inclusion
        i = nullSafeCompare(o1.getIncludeMinimum(), o2.getIncludeMinimum());
        if (i != 0)
            return i; // return when we have difference

        // maximums
        i = o1.getMaximum().compareTo(o2.getMaximum());
        if (i != 0)
            return i; // return when we have difference

        // max inclusion
        return nullSafeCompare(o1.getIncludeMaximum(), o2.getIncludeMaximum());
    }

}
