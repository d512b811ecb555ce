/*
 * Represents one counted entity, keyed by its ID, that owns a sorted set of counters;
 * getOrCreateValue keeps at most one counter per GlobalMetricsEntityValueType. Counters are found
 * by a linear scan on type. incrementValue creates a missing counter before bumping its count and
 * time range. The transient touched flag decides whether pruning drops the INSTALL, UNINSTALL,
 * UPGRADE and USAGE counters, so callers must mark each entity they update before pruning runs.
 */
package com.privavik.pulse.common.delivery.model.metrics;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class GlobalMetricsEntity extends ModelObject implements Comparable<GlobalMetricsEntity> {

    private String id;

    private SortedSet<GlobalMetricsEntityValue> values;

    private boolean touched;

    public GlobalMetricsEntity() {
    }

    @XmlAttribute(required = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name = "value")
    public SortedSet<GlobalMetricsEntityValue> getValues() {
        return values;
    }

    public void setValues(SortedSet<GlobalMetricsEntityValue> values) {
        this.values = values;
    }

    @XmlTransient
    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    /**
     * Returns early when there are no values or the entity was touched; otherwise it removes only
     * the four types below, so every other type, including COMMIT, SYNC and every ALLTIME type,
     * stays.
     */
    public void removeNonAlltimeValuesForUntouchedEntities() {
        if (values == null) {
            return;
        }
        if (touched) {
            return;
        }

        removeValueForType(GlobalMetricsEntityValueType.INSTALL);
        removeValueForType(GlobalMetricsEntityValueType.UNINSTALL);
        removeValueForType(GlobalMetricsEntityValueType.UPGRADE);
        removeValueForType(GlobalMetricsEntityValueType.USAGE);
    }

    /**
     * Returns null both when no counter of this type exists and when the set was never created,
     * but throws for a null type.
     */
    public GlobalMetricsEntityValue getValue(GlobalMetricsEntityValueType type) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (this.values == null) {
            return null;
        }
        for (GlobalMetricsEntityValue value : this.values) {
            if (type == value.getType()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Reuses an existing counter of this type, so repeated calls return the same object.
     */
    public GlobalMetricsEntityValue getOrCreateValue(GlobalMetricsEntityValueType type) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (this.values == null) {
            this.values = new TreeSet<GlobalMetricsEntityValue>();
        }
        GlobalMetricsEntityValue value = null;
        for (GlobalMetricsEntityValue gmev : this.values) {
            if (type == gmev.getType()) {
                value = gmev;
                break;
            }
        }
        if (value == null) {
            value = new GlobalMetricsEntityValue();
            // The type is set before add because the TreeSet orders and deduplicates values by
            // compareTo on the type.
            value.setType(type);
            this.values.add(value);
        }
        return value;
    }

    public void removeValueForType(GlobalMetricsEntityValueType type) {
        if (this.values == null) {
            return;
        }
        // Removal goes through the iterator, since removing from the set inside a for-each loop
        // would throw ConcurrentModificationException; the loop does not break, so every match is
        // removed.
        for (Iterator<GlobalMetricsEntityValue> iter = this.values.iterator(); iter.hasNext(); ) {
            GlobalMetricsEntityValue value = iter.next();
            if (type == value.getType()) {
                iter.remove();
            }
        }
    }

    /**
     * Orders entities by ID alone, which is also how a TreeSet of entities detects duplicates, so
     * two entities with equal IDs cannot both sit in one such set.
     */
    @Override
    public int compareTo(GlobalMetricsEntity other) {
        if (this == other) {
            return 0;
        }
        return CompareUtil.nullSafeCompare(id, other.id);
    }

    /**
     * A null type is ignored rather than rejected; for example, a new entity given
     * incrementValue(INSTALL, 500) ends up with an INSTALL counter of count 1, first 500, last
     * 500.
     */
    public void incrementValue(GlobalMetricsEntityValueType type, long tstamp) {
        if (type == null) {
            return;
        }
        GlobalMetricsEntityValue value = getOrCreateValue(type);
        value.increment(tstamp);
    }

	/**
	 * Reads a missing counter as 0, but a null type still throws because getValue rejects it.
	 */
	public int getValueOf(GlobalMetricsEntityValueType type) {
		GlobalMetricsEntityValue value = getValue(type);
		if (value != null)
			return value.getCount();
		return 0;
	}
	
    /**
     * Only overwrites a counter that already exists and never creates one, so an absent type, or
     * any type while values is null, changes nothing.
     */
    public void updateValue(GlobalMetricsEntityValueType type, int newValue) {
		if (values == null) {
			return;
		}
		for (GlobalMetricsEntityValue value : values) {
			if (value.getType() == type) {
				value.setCount(newValue);
				break;
			}
		}
	}
}
