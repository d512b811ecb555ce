/*
 * Keeps the sorted set of component IDs a pack requires, bound to XML as repeated component
 * elements. setComponents and addComponent make this object the parent of each component they take
 * in, so those components point back to their owner. equals and hashCode compare the set by
 * content, with a null set equal only to another null set.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackagePackRequirements extends ModelObject implements
		Cloneable {

	private SortedSet<IDValue> components;

	/**
	 * Adopts the given set itself, not a copy, and reparents every element in it to this object;
	 * null leaves the field null.
	 */
	public void setComponents(SortedSet<IDValue> components) {
		this.components = components;
		if (components != null) {
			for (IDValue component : components) {
				component.setParent(this);
			}
		}
	}

	@XmlElement(name = "component")
	public SortedSet<IDValue> getComponents() {
		return components;
	}

	/**
	 * Creates the TreeSet lazily on the first add; a component equal to one already held is not
	 * added again, though its parent is still set to this object.
	 */
	public void addComponent(IDValue component) {
		if (components == null) {
			components = new TreeSet<IDValue>();
		}
		component.setParent(this);
		components.add(component);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((components == null) ? 0 : components.hashCode());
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
		DeliveryPackagePackRequirements other = (DeliveryPackagePackRequirements) obj;
		if (components == null) {
			if (other.components != null)
				return false;
		} else if (!components.equals(other.components))
			return false;
		return true;
	}

	/**
	 * Copies into a new TreeSet, so adding to the clone's set leaves this one unchanged; the
	 * IDValue elements themselves are shared, and setComponents reparents them to the clone. A
	 * null set becomes an empty set in the clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DeliveryPackagePackRequirements clonedObj = new DeliveryPackagePackRequirements();
		clonedObj.setComponents(getComponents() != null ? new TreeSet<IDValue>(
				getComponents()) : new TreeSet<IDValue>());
		return clonedObj;
	}

}
