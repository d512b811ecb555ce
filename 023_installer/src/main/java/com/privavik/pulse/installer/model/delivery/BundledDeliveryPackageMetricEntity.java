/*
 * Pairs a type with an id, writes both as attributes of a given element, reads them back, and
 * orders entities by type and then id.
 */
package com.privavik.pulse.installer.model.delivery;

import org.w3c.dom.Element;

public class BundledDeliveryPackageMetricEntity implements Comparable<BundledDeliveryPackageMetricEntity> {

	private String type;
	private String id;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(BundledDeliveryPackageMetricEntity bundledPackageMetricEntity) {
		// The same instance returns 0 without reading any fields.
		if(this == bundledPackageMetricEntity) {
			return 0;
		}

		// type and id must be non-null. Type a sorts before type b whatever the ids are, and ids
		// only decide between entities of the same type.
		int result = this.type.compareTo(bundledPackageMetricEntity.type);
		if(result != 0) {
			return result;
		}
		
		return this.id.compareTo(bundledPackageMetricEntity.id);
	}
	
	public void toXML(Element bundledPackageEntityElement) {
		bundledPackageEntityElement.setAttribute("type", this.type);
		bundledPackageEntityElement.setAttribute("id", this.id);
	}
	
	public static BundledDeliveryPackageMetricEntity fromXML(Element bundledPackageEntityElement) {
		BundledDeliveryPackageMetricEntity bundledPackageEntity = new BundledDeliveryPackageMetricEntity();
		bundledPackageEntity.type = bundledPackageEntityElement.getAttribute("type");
		bundledPackageEntity.id = bundledPackageEntityElement.getAttribute("id");
		
		return bundledPackageEntity;
	}
	
	@Override
	public String toString() {
		// An entity with type x and id 7 prints as [x-7].
		return "["+this.type+"-"+this.id+"]";
	}
}
