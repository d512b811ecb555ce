/*
 * Holds the end-user-changes choices as three independent optional parts: allow-all,
 * allow-from-sites and none. Each has-method reports only whether its field is non-null. The class
 * stores all three separately, so deciding which one applies when several are set is left to
 * callers.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;

public class SecurityPolicyEndUserFromSite extends ModelObject {

	/**
	 * Both flags share one declaration but are mapped as separate elements through their getters.
	 */
	private FlagValue allowAll, none;
	private SecurityPolicyAllowFromSites allowFromSites;

	@XmlElement(name = "allow-all")
	public FlagValue getAllowAll() {
		return allowAll;
	}
	
	public void setAllowAll( FlagValue allowAll ) {
		this.allowAll = allowAll;
	}

	public boolean hasAllowAll() {
		if( getAllowAll() != null )
		    return true;
		return false;
	}
	
	@XmlElement(name = "allow-from-sites")
	public SecurityPolicyAllowFromSites getAllowFromSites() {
		return allowFromSites;
	}

	public void setAllowFromSites( SecurityPolicyAllowFromSites allowFromSites ) {
		this.allowFromSites = allowFromSites;
	}

	public boolean hasAllowFromSites() {
		if( getAllowFromSites() != null )
		    return true;
		return false;
	}

	@XmlElement(name = "none")
	public FlagValue getNone() {
		return none;
	}

	public void setNone( FlagValue none ) {
		this.none = none;
	}

	public boolean hasNone() {
		if( getNone() != null )
		    return true;
		return false;
	}

}
