/*
 * Maps one row of METRIC_CORR: a count of ticks for one entity, metric type and period resolution
 * at a given time. The row has a database-generated key, and every field but that key has a getter
 * and a setter.
 */
package com.privavik.pulse.server.delivery.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The number of ticks of one type for one entity (ENTITY_ID -1: the whole server) in the period
 * of the given resolution that starts at CORR_AT.
 */
@Entity
@Table(name = "METRIC_CORR")
public class PersistentCorrelationCount {

	/**
	 * IDENTITY leaves the value to the database on insert, and this class offers neither a getter
	 * nor a setter for it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private long id;

	@Column(name = "ENTITY_ID")
	private int metricEntityID;

	@Column(name = "RESOLUTION")
	private PersistentCorrelationResolution resolution;

	@Column(name = "TYPE")
	private PersistentMetricType type;

	@Column(name = "CORR_AT")
	private long when;

	@Column(name = "CORR_COUNT")
	private int count;

	public int getMetricEntityID() {
		return metricEntityID;
	}

	public void setMetricEntityID(int metricEntityID) {
		this.metricEntityID = metricEntityID;
	}

	public PersistentCorrelationResolution getResolution() {
		return resolution;
	}

	public void setResolution(PersistentCorrelationResolution resolution) {
		this.resolution = resolution;
	}

	public PersistentMetricType getType() {
		return type;
	}

	public void setType(PersistentMetricType type) {
		this.type = type;
	}

	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
