/*
 * Holds one counter of an entity: how many times an event type was recorded, and the earliest and
 * latest timestamps seen, all written as XML attributes. increment is the method that updates all
 * three together.
 */
package com.privavik.pulse.common.delivery.model.metrics;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

public class GlobalMetricsEntityValue extends ModelObject implements Comparable<GlobalMetricsEntityValue> {

    private GlobalMetricsEntityValueType type;

    private int count;

    /**
     * Zero means no timestamp has been recorded yet, which increment relies on.
     */
    private long first;

    private long last;

    public GlobalMetricsEntityValue() {
    }

    @XmlAttribute(required = true)
    public GlobalMetricsEntityValueType getType() {
        return type;
    }

    public void setType(GlobalMetricsEntityValueType type) {
        this.type = type;
    }

    @XmlAttribute
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @XmlAttribute(required = true)
    public long getFirst() {
        return first;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    @XmlAttribute
    public long getLast() {
        return last;
    }

    public void setLast(long last) {
        this.last = last;
    }

    @Override
    public int compareTo(GlobalMetricsEntityValue other) {
        if (this == other) {
            return 0;
        }
        return CompareUtil.nullSafeCompare(type, other.type);
    }

    @Override
    public String toString() {
        return new StringBuilder("GlobalMetricsEntityValue").append(" type=").append(type)
                .append(", count=").append(count).append(", first=").append(first).append(", last=")
                .append(last).toString();
    }

    /**
     * For example, starting from first 0, last 0, count 0, increment(500) gives 500, 500, 1, and
     * then increment(300) gives first 300, last 500, count 2. A time of 0 never becomes last, and
     * count is an int, so it wraps to a negative value past Integer.MAX_VALUE.
     */
    public void increment(long time) {
        if (time < first || first == 0) {
            first = time;
        }
        if (time > last) {
            last = time;
        }
        count++;

    }

}
