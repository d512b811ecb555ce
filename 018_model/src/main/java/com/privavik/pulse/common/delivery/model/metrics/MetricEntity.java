package com.privavik.pulse.common.delivery.model.metrics;

/**
 * One thing a metric tick counts for: its type and id (a pack id, a licence group name, ...).
 * Equal type and id make equal entities, so a set holds each once.
 */
public class MetricEntity {

	private GlobalMetricsEntityType type;

	private String id;

	public MetricEntity() {
	}

	public MetricEntity(GlobalMetricsEntityType type, String id) {
		this.type = type;
		this.id = id;
	}

	public GlobalMetricsEntityType getType() {
		return type;
	}

	public void setType(GlobalMetricsEntityType type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MetricEntity))
			return false;
		MetricEntity other = (MetricEntity) obj;
		return type == other.type && (id == null ? other.id == null : id.equals(other.id));
	}

	@Override
	public int hashCode() {
		return (type == null ? 0 : type.hashCode()) * 31 + (id == null ? 0 : id.hashCode());
	}
}
