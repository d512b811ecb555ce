/*
 * Groups SoftwarePack objects that share a family name, read from each pack's latest version, and
 * exposes the union of their delivery packages. A family with no id adopts the family of the first
 * pack it accepts. Equality and ordering use that id alone.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.CompositeComputedModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.util.SortedSet;
import java.util.TreeSet;

public class SoftwarePackFamily extends CompositeComputedModelObject implements Comparable<SoftwarePackFamily>{
	private SortedSet<SoftwarePack> packs = new TreeSet<SoftwarePack>();
	private String id;

	public SoftwarePackFamily() {
		super(SoftwarePack.class, DeliveryPackage.class);
	}

	public SortedSet<SoftwarePack> getPacks() {
		return packs;
	}

	public SortedSet<DeliveryPackage> getPackages() {
		// A fresh set built on each call, so changing it does not touch the packs' own package
		// sets.
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (SoftwarePack pack : packs) {
			result.addAll(pack.getPackages()); 
		}
		return result;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof SoftwarePackFamily)) {
			return false;
		}
		SoftwarePackFamily other = (SoftwarePackFamily) obj;
		return this.id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// no super hashCode
		return 157 * this.id.hashCode();
	}

	/**
	 * A version stands for its owning pack, so adding a version files that pack. Packs with no
	 * versions or an empty family are refused. For example, with a null id and a latest family of
	 * "tools", the family becomes "tools" and accepts the pack.
	 */
	@Override
	public boolean addChildIfParentMatches(ModelObject child) {
	    ModelObject obj = child;
	    if (obj instanceof SoftwarePackVersion) {
            obj = ((SoftwarePackVersion) obj).getSoftwarePack();
        }
        
        if (obj instanceof SoftwarePack) {
            SoftwarePack pack = (SoftwarePack) obj;
            SoftwarePackVersion latestVersion = pack.getLatestVersion();
            if (latestVersion != null) {
                String family = latestVersion.getFamily();
                if(family==null || family.length()==0)
                    return false;
    			if (this.id == null) {
    				// first child added to the family - it will determine our id
    				setId(family);
    			}
    			if(getId().equals(family)) {
    				packs.add(pack);
    				return true;
    			}
            }
        }

		return false;
	}

	@Override
	protected boolean removeChildIfNeeded(ModelObject child) {
		// Only packs are removed here. A version child falls through and returns false.
		if (child instanceof SoftwarePack)
			return safeSortedSetRemove(packs, child);
		return false;
	}

	@Override
	public boolean isEmptyComposite() {
	    return packs.isEmpty();
	}

	@Override
	public int compareTo(SoftwarePackFamily o) {
		if(this==o)
			return 0;
		return CompareUtil.nullSafeCompare(this.getId(), o.getId());
	}
	
	@Override
	public String toString() {
		return "{"+getId()+" with "+getPacks().size()+" packs}";
	}
}
