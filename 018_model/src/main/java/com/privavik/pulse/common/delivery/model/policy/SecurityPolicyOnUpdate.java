/*
 * Holds the on-update choices as three nullable parts: allow-delayed, which carries a within
 * string, and the as-desired and immediate flags. Each part has a has-method that checks only for
 * non-null.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;

public class SecurityPolicyOnUpdate extends ModelObject {
	private SecurityPolicyAllowDelayed allowDelayed;
	private FlagValue asDesired;
	private FlagValue immediate;
	
	@XmlElement(name = "allow-delayed")
	public SecurityPolicyAllowDelayed getAllowDelayed() {
		return allowDelayed;
	}

	public void setAllowDelayed( SecurityPolicyAllowDelayed allowDelayed ) {
		this.allowDelayed = allowDelayed;
	}

	public boolean hasAllowDelayed() {
		if( getAllowDelayed() != null )
		    return true;
		return false;
	}
	
	@XmlElement(name = "as-desired")
	public FlagValue getAsDesired() {
		return asDesired;
	}

	public void setAsDesired( FlagValue asDesired ) {
		this.asDesired = asDesired;
	}

	public boolean hasAsDesired() {
		if( getAsDesired() != null )
		    return true;
		return false;
	}
	
	/**
	 * Unlike its siblings, this getter carries no XmlElement name, so its XML name is left to
	 * JAXB's defaults.
	 */
	public FlagValue getImmediate() {
		return immediate;
	}

	public void setImmediate( FlagValue immediate ) {
		this.immediate = immediate;
	}

	public boolean hasImmediate() {
		if( getImmediate() != null )
		    return true;
		return false;
	}
	
}
