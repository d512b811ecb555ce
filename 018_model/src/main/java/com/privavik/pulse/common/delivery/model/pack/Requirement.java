/*
 * Concrete requirement with a natural ordering so instances can be kept in sorted sets.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;

public class Requirement extends AbstractRequirement implements Comparable<Requirement> {

    @Override
    public int compareTo(Requirement other) {
        if (this == other)
            return 0;
        int compareTo = CompareUtil.nullSafeCompare(getName(), other.getName());
        if (compareTo != 0)
            return compareTo;
        compareTo = CompareUtil.nullSafeCompare(getVersionRange(), other.getVersionRange());
        if (compareTo != 0)
            return compareTo;
        compareTo = CompareUtil.nullSafeCompare(getNamespace(), other.getNamespace());
        if (compareTo != 0)
            return compareTo;
        compareTo = CompareUtil.nullSafeCompare(getFilter(), other.getFilter());
        return compareTo;
    }

    @Override
    public String toString() {
        return new StringBuilder("Requirement [").append(getNamespace()).append(", ").append(getName()).append(",")
            .append(getVersionRange()).append("]").toString();
    }

}
