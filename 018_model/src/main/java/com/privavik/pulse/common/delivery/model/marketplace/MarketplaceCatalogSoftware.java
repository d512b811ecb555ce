/*
 * Names one catalog software by type, source and id, which are its XML attributes and the keys of
 * both its ordering and its equality. It also holds a back-reference to a marketplace, kept out of
 * XML, and optional install counts.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class MarketplaceCatalogSoftware extends ModelObject implements
		Comparable<SecureCatalogSoftware>, SecureCatalogSoftware {

	private SecureCatalogSoftwareType type;

	private String source;

	private String id;

	private Marketplace parent;
	
	private Integer installs;
	private Integer installsRecent;
	
	@Override
	@XmlAttribute(name = "type")
	public SecureCatalogSoftwareType getType() {
		return type;
	}

	public void setType(SecureCatalogSoftwareType type) {
		this.type = type;
	}

	@Override
	@XmlAttribute(name = "source")
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParent(Marketplace parent) {
		this.parent = parent;
	}

	@XmlTransient
	public Marketplace getParent() {
		return parent;
	}

	/**
	 * Orders by type, then source, then id, against any SecureCatalogSoftware. All three fields
	 * must be non-null on this object. For example, equal types with sources "a" and "b" give a
	 * negative result whatever the ids.
	 */
	@Override
	public int compareTo(SecureCatalogSoftware o) {
		if (this == o)
			return 0;

		int cmp = type.compareTo(o.getType());
		if (cmp != 0)
			return cmp;

		cmp = source.compareTo(o.getSource());
		if (cmp != 0)
			return cmp;

		cmp = id.compareTo(o.getId());
		return cmp;
	}

	/**
	 * Uses the same three fields as compareTo but tolerates nulls; parent and install counts are
	 * left out, so equal entries may differ in their counts.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MarketplaceCatalogSoftware))
			return false;

		MarketplaceCatalogSoftware other = (MarketplaceCatalogSoftware) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		return true;
	}

	/**
	 * The counts are boxed, so null stands for a count that was never set, not for zero.
	 */
	public void setInstalls(Integer installs) {
		this.installs = installs;
	}

	public Integer getInstalls() {
		return installs;
	}

	public void setInstallsRecent(Integer installsRecent) {
		this.installsRecent = installsRecent;
	}

	public Integer getInstallsRecent() {
		return installsRecent;
	}
}
