/*
 * Maps one row of TICK_ENT, which joins one metric tick id to one metric entity id. Both ids are
 * plain numbers rather than mapped relations, and the row's own generated key has no getter.
 */
package com.privavik.pulse.server.delivery.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Links a metric tick to one entity it counts for.
 */
@Entity
@Table(name = "TICK_ENT")
public class PersistentTickEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private long id;

	@Column(name = "METRIC_TICK_ID")
	private long tickID;

	@Column(name = "METRIC_ENT_ID")
	private int entityID;

	public long getTickID() {
		return tickID;
	}

	public void setTickID(long tickID) {
		this.tickID = tickID;
	}

	public int getEntityID() {
		return entityID;
	}

	public void setEntityID(int entityID) {
		this.entityID = entityID;
	}
}
