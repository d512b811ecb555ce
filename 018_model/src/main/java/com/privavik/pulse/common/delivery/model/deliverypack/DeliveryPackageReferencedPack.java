/*
 * References another pack by id together with optional version and requirement objects. equals and
 * hashCode use all three values, compareTo orders by id and then by the hash codes of requirements
 * and versions, and clone replaces the nested objects with results of their own clone methods.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlAttribute;

public class DeliveryPackageReferencedPack  implements Comparable<DeliveryPackageReferencedPack>, Cloneable {
		
	private String id;
	
	private DeliveryPackagePackVersions versions;
	
	private DeliveryPackagePackRequirements requirements;
	
	@XmlAttribute
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public DeliveryPackagePackRequirements getRequirements() {
		return requirements;
	}

	public void setRequirements(DeliveryPackagePackRequirements requirements) {
		this.requirements = requirements;
	}

	public DeliveryPackagePackVersions getVersions() {
		return versions;
	}

	public void setVersions(DeliveryPackagePackVersions versions) {
		this.versions = versions;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((requirements == null) ? 0
				: requirements.hashCode());
		result = prime * result
				+ ((versions == null) ? 0 : versions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeliveryPackageReferencedPack other = (DeliveryPackageReferencedPack) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (requirements == null) {
			if (other.requirements != null)
				return false;
		} else if (!requirements.equals(other.requirements))
			return false;
		if (versions == null) {
			if (other.versions != null)
				return false;
		} else if (!versions.equals(other.versions))
			return false;
		return true;
	}

	/**
	 * Id order comes first, e.g. "a" before "b"; both ids must be non-null. With equal ids, a null
	 * requirements object sorts after a non-null one, and two present ones are ordered by hash
	 * code. Versions are then ordered by hash code, so both must be non-null when that step is
	 * reached.
	 */
	@Override
	public int compareTo(DeliveryPackageReferencedPack rhs) {
		if (this == rhs)
			return 0;
		int rv = getId().compareTo(rhs.getId());
		if (rv != 0)
			return rv;
		if (requirements == null) {
			if (rhs.requirements != null)
				return 1;
		} else {
			if (rhs.requirements == null)
				return -1;
			rv = Integer.compare(getRequirements().hashCode(), rhs.getRequirements().hashCode());
		}
		if (rv != 0)
			return rv;
		rv = Integer.compare(getVersions().hashCode(), rhs.getVersions().hashCode());
		if (rv !=  0)
			return rv;
		return 0;
	}
	
	/**
	 * The id string is reused as is, while requirements and versions are each replaced with the
	 * result of their clone, or left null.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		DeliveryPackageReferencedPack rv = new DeliveryPackageReferencedPack();
		rv.setId(getId());
		rv.setRequirements(getRequirements() != null ?
				(DeliveryPackagePackRequirements) getRequirements().clone() :
					null);
		rv.setVersions(getVersions() != null ?
				(DeliveryPackagePackVersions) getVersions().clone() :
					null);
		return rv;
		
	}
	
}
