/*
 * Holds, as one root-level system configuration document, the set of current principal packages
 * and a separate record of every package id ever marked principal. Lookups scan the sorted set by
 * id. The record is an unordered set of ids that this class only adds to and queries. doReload
 * swaps both collections for those of a freshly loaded instance.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("serial")
@XmlRootElement(name = "principal-delivery-packages" )
@MetaDataPath(name = "principal-packages.xml", base = "system-config", nesting = 0, singleFile = true)
public class PrincipalDeliveryPackages extends ImmutableModelObject
{   
    private SortedSet<PrincipalPackage> principalPackages;
    private Set<String> principalPackagesRecord;

    @XmlElementWrapper(name="principal-packages")
    @XmlElement(name = "package")
	public SortedSet<PrincipalPackage> getPrincipalPackages() {
		return principalPackages;
	}
    
	public void setPrincipalPackages(SortedSet<PrincipalPackage> principalPackages) {
		this.principalPackages = principalPackages;
	}
	
	
	/**
	 * Returns the first entry whose id equals the argument, found by a linear scan. The set is
	 * ordered by id first, so entries sharing an id sit together and the one whose policy sorts
	 * lowest is returned. A null id or a missing set gives null.
	 */
	public PrincipalPackage getPrincipalPackage(String id)
	{
	    if(id==null)
	        return null;
	    if(principalPackages==null)
	        return null;
	    
	    for (Iterator<PrincipalPackage> iterator = principalPackages.iterator(); iterator
                .hasNext();)
        {
            PrincipalPackage pp = iterator.next();
            if(id.equals(pp.getId()))
                return pp;
        }
        
	    return null;
	}
    
    @XmlElementWrapper(name="principal-packages-record")
    @XmlElement(name = "package")
    public Set<String> getPrincipalPackagesRecord() {
        return principalPackagesRecord;
    }

    public void setPrincipalPackagesRecord(Set<String> principalPackagesRecord) {
        this.principalPackagesRecord = principalPackagesRecord;
    }
    
    public boolean hasBeenPrincipal(String id)
    {
        if(principalPackagesRecord==null || principalPackagesRecord.isEmpty())
            return false;
        return principalPackagesRecord.contains(id);
    }
    
    /**
     * Creates the HashSet on first use, so a model loaded without this element can still record
     * ids. Adding an id already present leaves the set unchanged.
     */
    public void addPrincipalRecord(String id)
    {
        if(principalPackagesRecord==null)
            principalPackagesRecord = new HashSet<String>();
        
        principalPackagesRecord.add(id);
    }

	@Override
	public void doReload(ImmutableModelObject model) {
		// Takes the loaded instance's collections by reference, not by copy. The cast assumes the
		// argument is of this class.
		PrincipalDeliveryPackages newModel = (PrincipalDeliveryPackages)model;
		this.principalPackages = newModel.principalPackages;
		this.principalPackagesRecord = newModel.principalPackagesRecord;
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
