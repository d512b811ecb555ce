/*
 * Holds five IDValue references, one each for the default access, environmental, security and
 * delegation policies and one for a delivery group. JAXB reads and writes each one as an XML
 * element through its getter. The hashCode override mixes all five references and treats null ones
 * as zero, so two instances with equal references hash alike.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;

public class DefaultPolicies extends ModelObject {

	private IDValue accessPolicy;
	private IDValue environmentalPolicy;
	private IDValue securityPolicy;
	private IDValue delegationPolicy;

	private IDValue deliveryGroup;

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
	 * The delivery group is stored under the XML element userExperience, not under a name matching
	 * the property.
	 */
	@XmlElement(name = "userExperience")
	public IDValue getDeliveryGroup() {
		return deliveryGroup;
	}

	public void setDeliveryGroup(IDValue deliveryGroup) {
		this.deliveryGroup = deliveryGroup;
	}

	@XmlElement(name = "delegation")
	public IDValue getDelegationPolicy() {
		return delegationPolicy;
	}

	public void setDelegationPolicy(IDValue delegationPolicy) {
		this.delegationPolicy = delegationPolicy;
	}

	@Override
	public int hashCode() {
		// Folds in each field in turn as result = 31 * result + hash. With all five fields null
		// the result is 31 to the fifth power, 28629151, and changing the field order changes the
		// value.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((accessPolicy == null) ? 0 : accessPolicy.hashCode());
		result = prime
				* result
				+ ((environmentalPolicy == null) ? 0 : environmentalPolicy
						.hashCode());
		result = prime
				* result
				+ ((securityPolicy == null) ? 0 : securityPolicy.hashCode());
		result = prime
				* result
				+ ((delegationPolicy == null) ? 0 : delegationPolicy.hashCode());
		result = prime * result
				+ ((deliveryGroup == null) ? 0 : deliveryGroup.hashCode());
		return result;
	}

}
