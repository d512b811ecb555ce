/*
 * Groups the access, environmental and security policy IDs of a delivery package, each bound to
 * its own XML element and any of them possibly null. equals and hashCode use all three fields,
 * treating two nulls as equal, and clone produces a new holder with the same references.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackagePolicies extends ModelObject implements Cloneable {

	private IDValue accessPolicy;

	private IDValue environmentalPolicy;

	private IDValue securityPolicy;

	@XmlElement(name = "access")
	public IDValue getAccessPolicy() {
		return accessPolicy;
	}

	public void setAccessPolicy(IDValue accessPolicy) {
		this.accessPolicy = accessPolicy;
	}

	@XmlElement(name = "environmental")
	public IDValue getEnvironmentalPolicy() {
		return environmentalPolicy;
	}

	public void setEnvironmentalPolicy(IDValue environmentalPolicy) {
		this.environmentalPolicy = environmentalPolicy;
	}

	@XmlElement(name = "security")
	public IDValue getSecurityPolicy() {
		return securityPolicy;
	}

	public void setSecurityPolicy(IDValue securityPolicy) {
		this.securityPolicy = securityPolicy;
	}

	/**
	 * Uses a 31-multiplier hash over the three fields in a fixed order, with 0 for a null field,
	 * so it agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((accessPolicy == null) ? 0 : accessPolicy.hashCode());
		result = prime
				* result
				+ ((environmentalPolicy == null) ? 0 : environmentalPolicy
						.hashCode());
		result = prime * result
				+ ((securityPolicy == null) ? 0 : securityPolicy.hashCode());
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

		// Each policy is compared in turn; the first mismatch returns false, and a null field
		// matches only a null field.
		DeliveryPackagePolicies other = (DeliveryPackagePolicies) obj;

		if (accessPolicy == null) {
			if (other.accessPolicy != null)
				return false;
		} else if (!accessPolicy.equals(other.accessPolicy))
			return false;

		if (environmentalPolicy == null) {
			if (other.environmentalPolicy != null)
				return false;
		} else if (!environmentalPolicy.equals(other.environmentalPolicy))
			return false;

		if (securityPolicy == null) {
			if (other.securityPolicy != null)
				return false;
		} else if (!securityPolicy.equals(other.securityPolicy))
			return false;

		return true;
	}

	/**
	 * Shallow copy: the clone is a new holder but refers to the same three IDValue objects, so
	 * changing one of them through either holder shows in both. super.clone is not called, so only
	 * these three fields are set on the new object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DeliveryPackagePolicies clonedObj = new DeliveryPackagePolicies();
		clonedObj.setAccessPolicy(getAccessPolicy());
		clonedObj.setEnvironmentalPolicy(getEnvironmentalPolicy());
		clonedObj.setSecurityPolicy(getSecurityPolicy());
		return clonedObj;
	}
}
