/*
 * Wraps a sorted set of IDValue entries, written as repeated site elements, with equality and
 * hashing based only on that set.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;

public class SecurityPolicyAllowFromSites extends ModelObject {

	private SortedSet<IDValue> sites;

	public void setSites( SortedSet<IDValue> sites ) {
		this.sites = sites;
	}

	@XmlElement(name = "site")
	public SortedSet<IDValue> getSites() {
		return sites;
	}
	
	@Override
	public int hashCode() {
		// A null set hashes to 37, which matches equals treating two null sets as equal; equal
		// sets hash alike under the Set contract.
		return 37 + ( sites == null ? 0 : sites.hashCode() );
	}
	
	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;

		if( obj == null )
			return false;

		if( !( obj instanceof SecurityPolicyAllowFromSites ) )
		    return false;

		SecurityPolicyAllowFromSites other = (SecurityPolicyAllowFromSites) obj;

		// Two null sets count as equal, and a null set never equals a non-null one.
		if( sites == null ) {
			if( other.sites == null )
				return true;
			else
				return false;
		}
		else
			return sites.equals(other.sites);
	}
	
}
