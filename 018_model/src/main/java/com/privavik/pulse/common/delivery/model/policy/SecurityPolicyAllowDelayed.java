/*
 * Holds one required within attribute as an unparsed string, used as the allow-delayed element of
 * the on-update settings.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

public class SecurityPolicyAllowDelayed extends ModelObject {

	private String within;

	public void setWithin( String within ) {
		this.within = within;
	}

	@XmlAttribute(required = true)
	public String getWithin() {
		return within;
	}

}
