/*
 * Maps one row of METRIC_TICK: which machine, when, what type of event, from which scope, how many
 * and at what resolution. The row has a database-generated key, readable only through getId.
 */
package com.privavik.pulse.server.delivery.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One metric event of a machine (an install, an upgrade, a sync, ...); TICK_ENT links it to the
 * entities it counts for.
 */
@Entity
@Table(name = "METRIC_TICK")
public class PersistentMetricTick {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private long id;

	/**
	 * Holds the machine's key as a plain int rather than as a mapped relation, so JPA neither
	 * loads the machine nor checks that it exists.
	 */
	@Column(name = "MACHINE_ID")
	private int machine;

	@Column(name = "TICK_AT")
	private long when;

	@Column(name = "TYPE")
	private PersistentMetricType type;

	@Column(name = "SCOPE")
	private PersistentMetricTypeScope scope;

	@Column(name = "TICK_COUNT")
	private int count;

	@Column(name = "RESOLUTION")
	private PersistentMetricTickResolution resolution;

	public long getId() {
		return id;
	}

	public int getMachine() {
		return machine;
	}

	public void setMachine(int machine) {
		this.machine = machine;
	}

	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	public PersistentMetricType getType() {
		return type;
	}

	public void setType(PersistentMetricType type) {
		this.type = type;
	}

	public PersistentMetricTypeScope getScope() {
		return scope;
	}

	public void setScope(PersistentMetricTypeScope scope) {
		this.scope = scope;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public PersistentMetricTickResolution getResolution() {
		return resolution;
	}

	public void setResolution(PersistentMetricTickResolution resolution) {
		this.resolution = resolution;
	}
}
