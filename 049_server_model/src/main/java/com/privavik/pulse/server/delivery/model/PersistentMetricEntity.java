/*
 * Maps one row of METRIC_ENT: a generated numeric key, the kind of the entity and a free-text
 * reference naming the particular thing of that kind.
 */
package com.privavik.pulse.server.delivery.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A thing metric ticks count for (a pack, a licence group, ...): its type and reference.
 */
@Entity
@Table(name = "METRIC_ENT")
public class PersistentMetricEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private int id;

	/**
	 * Stored as the constant's name in at most 64 characters. Reordering constants therefore
	 * leaves stored rows intact, but renaming one would leave rows holding the old name with no
	 * constant to match.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "ENTITY_TYPE", length = 64)
	private PersistentMetricEntityType type;

	@Column(name = "ENTITY_REF")
	private String entity;

	public int getId() {
		return id;
	}

	public PersistentMetricEntityType getType() {
		return type;
	}

	public void setType(PersistentMetricEntityType type) {
		this.type = type;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
}
