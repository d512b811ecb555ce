/*
 * Holds the same three-level counter tree as GlobalMetrics, built from the same bucket, entity and
 * value classes, but under its own XML root and file name. getOrCreateEntity creates a missing
 * bucket or entity on demand. Pruning walks every bucket down to the entities, which drop their
 * INSTALL, UNINSTALL, UPGRADE and USAGE counters unless they are touched.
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

@XmlRootElement(name = "simulated-metrics")
@MetaDataPath(base = "metrics", name = "simulated-metrics.xml", nesting = 0, singleFile = true)
public class SimulatedMetrics extends ImmutableModelObject {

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
	 * Adopts the other instance's set by reference, so both share it afterwards; an argument that
	 * is not a SimulatedMetrics fails the cast with ClassCastException.
	 */
	@Override
	public void doReload(ImmutableModelObject newObj) {
		SimulatedMetrics other = (SimulatedMetrics) newObj;
		consolidatedOn = other.consolidatedOn;
		correlatedOn = other.correlatedOn;
		metricEntityTypes = other.metricEntityTypes;
	}

	/**
	 * Accepts any content; no field is checked.
	 */
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public void initializeNewMetrics() {
		setNonVCPath(new Path("/metrics"));
	}

	public void removeNonAlltimeValuesForUntouchedEntities() {
		if (metricEntityTypes == null) {
			return;
		}

		for (GlobalMetricsEntityBucket bucket : this.metricEntityTypes) {
			bucket.removeNonAlltimeValuesForUntouchedEntities();
		}
	}

	/**
	 * Both arguments are checked before anything is created, so a rejected call leaves the tree
	 * unchanged.
	 */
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
		for (GlobalMetricsEntityBucket gmet : this.metricEntityTypes) {
			if (type == gmet.getType()) {
				typeBucket = gmet;
				break;
			}
		}
		// setType runs before add because the TreeSet sorts and deduplicates buckets by type at
		// insertion; changing a bucket's type after that would leave it out of order in the set.
		if (typeBucket == null) {
			typeBucket = new GlobalMetricsEntityBucket();
			typeBucket.setType(type);
			this.metricEntityTypes.add(typeBucket);
		}

		return typeBucket.getOrCreateEntity(entityID);
	}

}
