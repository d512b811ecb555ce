/*
 * Groups the entities of one GlobalMetricsEntityType into a set sorted by ID, and is itself sorted
 * by that type inside its parent. getOrCreateEntity finds an entity by comparing IDs in a linear
 * scan and adds a new one when none matches. The pruning call is passed on to every entity in
 * turn.
 */
package com.privavik.pulse.common.delivery.model.metrics;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class GlobalMetricsEntityBucket extends ModelObject implements Comparable<GlobalMetricsEntityBucket> {

    private GlobalMetricsEntityType type;

    private SortedSet<GlobalMetricsEntity> metricEntities;

    public GlobalMetricsEntityBucket() {
    }

    @XmlElement(name = "entity")
    public SortedSet<GlobalMetricsEntity> getMetricEntities() {
        return metricEntities;
    }

    public void setMetricEntities(SortedSet<GlobalMetricsEntity> metricEntities) {
        this.metricEntities = metricEntities;
    }

    @XmlAttribute(required = true)
    public GlobalMetricsEntityType getType() {
        return type;
    }

    public void setType(GlobalMetricsEntityType type) {
        this.type = type;
    }

    /**
     * Each entity decides for itself whether to prune, based on its touched flag.
     */
    public void removeNonAlltimeValuesForUntouchedEntities() {
        if (this.metricEntities == null) {
            return;
        }
        for (GlobalMetricsEntity gme : this.metricEntities) {
            gme.removeNonAlltimeValuesForUntouchedEntities();
        }
    }

    /**
     * Rejects null and empty IDs; the ID is set before add because the TreeSet places and
     * deduplicates entities by compareTo on the ID.
     */
    public GlobalMetricsEntity getOrCreateEntity(String entityID) {
        if (entityID == null || entityID.length() == 0) {
            throw new IllegalArgumentException("entityID must be specified");
        }
        if (this.metricEntities == null) {
            this.metricEntities = new TreeSet<GlobalMetricsEntity>();
        }
        GlobalMetricsEntity entity = null;
        for (GlobalMetricsEntity gme : this.metricEntities) {
            if (entityID.equals(gme.getId())) {
                entity = gme;
                break;
            }
        }
        if (entity == null) {
            entity = new GlobalMetricsEntity();
            entity.setId(entityID);
            this.metricEntities.add(entity);
        }
        return entity;
    }

    /**
     * Compares by type only, so one sorted set holds at most one bucket per type.
     */
    @Override
    public int compareTo(GlobalMetricsEntityBucket other) {
        if (this == other) {
            return 0;
        }
        return CompareUtil.nullSafeCompare(type, other.getType());
    }

    @Override
    public String toString() {
        return new StringBuilder("GlobalMetricsEntityType").append(" type=").append(type).toString();
    }
}
