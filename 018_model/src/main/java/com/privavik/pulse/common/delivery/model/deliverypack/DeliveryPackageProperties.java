/*
 * Holds a delivery package's sorted set of properties, bound to XML as repeated property elements,
 * and offers two ways to pick out the properties for an operating-system scope. Both filters build
 * a new TreeSet, so changes to the result don't touch the stored set. Both return an empty set
 * when no properties are held.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackageProperties extends ModelObject {

	private SortedSet<DeliveryPackageProperty> properties;

	@XmlElement(name = "property")
	public SortedSet<DeliveryPackageProperty> getProperties() {
		return properties;
	}

	public void setProperties(SortedSet<DeliveryPackageProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Keeps properties with a null or empty OS, plus those whose OS string equals the scope's. For
	 * example, with one OS-less property and one for the requested scope's OS, both are returned.
	 */
	public SortedSet<DeliveryPackageProperty> getProperties(OSScope os) {
		SortedSet<DeliveryPackageProperty> selected = new TreeSet<DeliveryPackageProperty>();
		if (properties != null) {
			for (DeliveryPackageProperty prop : properties) {
				if (prop.getOs() == null || prop.getOs().length() == 0) {
					selected.add(prop);
				} else if (os.getOs().equals(prop.getOs())) {
					selected.add(prop);
				}
			}
		}
		return selected;
	}

	/**
	 * Properties with a null or empty OS are returned only when the scope is ALL. Any other
	 * property is kept only when its OS string exactly equals the scope's own OS string.
	 */
	public SortedSet<DeliveryPackageProperty> getRawProperties(OSScope os) {
		SortedSet<DeliveryPackageProperty> selected = new TreeSet<DeliveryPackageProperty>();
		if (properties != null) {
			for (DeliveryPackageProperty prop : properties) {
				if (OSScope.ALL == os
						&& (prop.getOs() == null || prop.getOs().length() == 0)) {
					selected.add(prop);
				} else if (os.getOs().equals(prop.getOs())) {
					selected.add(prop);
				}
			}
		}
		return selected;
	}

	@Override
	public int hashCode() {
		int hashcode = 0;
		// Only the properties set feeds the hash, scaled by 13, with 0 for null, so equal sets
		// give equal hashes as equals requires.
		hashcode = hashcode + 13 * (properties == null ? 0 : properties.hashCode());
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DeliveryPackageProperties)) {
			return false;
		}
		DeliveryPackageProperties other = (DeliveryPackageProperties) obj;
		
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else {
			if (!properties.equals(other.properties)) {
				return false;
			}
		}
		
		return true;
	}

}
