/*
 * Holds the two on-expiration choices, allow-use and deny-use, as independent nullable flags. Each
 * has a has-method that tests for presence, not for the flag's value.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;

public class SecurityPolicyOnExpiration extends ModelObject {

	private FlagValue allowUse, denyUse;

	@XmlElement(name = "allow-use")
	public FlagValue getAllowUse() {
		return allowUse;
	}

	public void setAllowUse( FlagValue allowUse ) {
		this.allowUse = allowUse;
	}

	public boolean hasAllowUse() {
		if( getAllowUse() != null )
		    return true;
		return false;
	}
	
	@XmlElement(name = "deny-use")
	public FlagValue getDenyUse() {
		return denyUse;
	}

	public void setDenyUse( FlagValue denyUse ) {
		this.denyUse = denyUse;
	}

	public boolean hasDenyUse() {
		if( getDenyUse() != null )
		    return true;
		return false;
	}
	
}
