/*
 * Pairs a package id with a delegation policy and orders instances by id, then by policy, so a
 * sorted set of them keeps one entry per distinct id and policy pair.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class PrincipalPackage implements Comparable<PrincipalPackage> {
	private String id;
    private IDValue delegationPolicy;
    
    public PrincipalPackage ()
    {
    }
    
    public PrincipalPackage (String id, IDValue delegationPolicy)
    {
    	this.id = id;
    	this.delegationPolicy = delegationPolicy;
    }

    @XmlAttribute(name = "id" )
    public String getId() {
		return id;
	}

    public void setId(String id) {
		this.id = id;
	}

    @XmlElement(name = "delegation-policy" )
	public IDValue getDelegationPolicy() {
		return delegationPolicy;
	}

	public void setDelegationPolicy(IDValue delegationPolicy) {
		this.delegationPolicy = delegationPolicy;
	}
	
	/**
	 * Identity gives 0 at once. Otherwise ids are compared first and policies only break ties, so
	 * two entries with id "a" are ordered by their policies.
	 */
	public int compareTo(PrincipalPackage o) {
        if(this==o)
            return 0;
        
        int r = CompareUtil.nullSafeCompare(id, o.id);
        
        if(r!=0)
            return r;
        
        return CompareUtil.nullSafeCompare(delegationPolicy, o.delegationPolicy);
    }

}
