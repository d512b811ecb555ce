/*
 * Holds a tree of counters that is persisted as XML: buckets sorted by GlobalMetricsEntityType,
 * each holding entities sorted by ID, each holding one counter per GlobalMetricsEntityValueType.
 * getOrCreateEntity builds any missing level on the way down. The pruning method walks the same
 * levels down to the entities. doReload replaces the tree and both timestamp attributes with those
 * of a newly loaded instance.
 */
package com.privavik.pulse.common.delivery.model.metrics;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "global-metrics")
@MetaDataPath(base = "metrics", nesting = 0, name = "global-metrics.xml", singleFile = true)
public class GlobalMetrics extends ImmutableModelObject {

    private long correlatedOn;

    private long consolidatedOn;

    private SortedSet<GlobalMetricsEntityBucket> metricEntityTypes;

    @XmlElement(name = "entity-type")
    public SortedSet<GlobalMetricsEntityBucket> getMetricEntityTypes() {
        return metricEntityTypes;
    }

    public void setMetricEntityTypes(SortedSet<GlobalMetricsEntityBucket> metricEntityTypes) {
        this.metricEntityTypes = metricEntityTypes;
    }

    @XmlAttribute
    public long getCorrelatedOn() {
        return correlatedOn;
    }

    public void setCorrelatedOn(long correlatedOn) {
        this.correlatedOn = correlatedOn;
    }

    @XmlAttribute
    public long getConsolidatedOn() {
        return consolidatedOn;
    }

    public void setConsolidatedOn(long consolidatedOn) {
        this.consolidatedOn = consolidatedOn;
    }

    /**
     * Copies the set reference rather than its contents, so both objects share one tree
     * afterwards; newObj must be a GlobalMetrics or the cast throws ClassCastException.
     */
    @Override
    public void doReload(ImmutableModelObject newObj) {
        GlobalMetrics other = (GlobalMetrics) newObj;
        consolidatedOn = other.consolidatedOn;
        correlatedOn = other.correlatedOn;
        metricEntityTypes = other.metricEntityTypes;
    }

    @Override
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void initializeNewMetrics() {
        setNonVCPath(new Path("/metrics"));
    }

    /**
     * A tree with no buckets yet is left alone; otherwise each bucket passes the call on to its
     * entities.
     */
    public void removeNonAlltimeValuesForUntouchedEntities() {
        if (metricEntityTypes == null) {
            return;
        }

        for (GlobalMetricsEntityBucket bucket : this.metricEntityTypes) {
            bucket.removeNonAlltimeValuesForUntouchedEntities();
        }
    }

    public GlobalMetricsEntity getOrCreateEntity(GlobalMetricsEntityType type, String entityID) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (entityID == null || entityID.length() == 0) {
            throw new IllegalArgumentException("entityID must be specified");
        }

        if (this.metricEntityTypes == null) {
            this.metricEntityTypes = new TreeSet<GlobalMetricsEntityBucket>();
        }
        GlobalMetricsEntityBucket typeBucket = null;
        // Matches the enum by identity in a linear scan; the set's ordering is not used for the
        // lookup.
        for (GlobalMetricsEntityBucket gmet : this.metricEntityTypes) {
            if (type == gmet.getType()) {
                typeBucket = gmet;
                break;
            }
        }
        if (typeBucket == null) {
            typeBucket = new GlobalMetricsEntityBucket();
            // The type is set before add because the TreeSet sorts and deduplicates buckets by
            // compareTo on the type when they are inserted.
            typeBucket.setType(type);
            this.metricEntityTypes.add(typeBucket);
        }

        return typeBucket.getOrCreateEntity(entityID);
    }

}
