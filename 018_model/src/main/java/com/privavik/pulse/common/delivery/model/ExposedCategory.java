/*
 * Named, sortable group holding sorted sets of exposed units and software references for JAXB.
 * Both sets point each added child at this category, and the setters copy incoming elements into
 * new sets of that kind, so the rule still holds after unmarshalling. setParent stores the
 * category's own parent and also sets that value as the parent of every current child.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class ExposedCategory implements Comparable<ExposedCategory> {

	private String name;
    protected SortedSet<ExposedIU> ius;
    protected SortedSet<ExposedSoftwareReference> software;
    private Object parent;

    public ExposedCategory(){
        ius = new IUParentingTreeSet();
        software = new SoftwareParentingTreeSet();
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(
        name = "iu"
    )
    public SortedSet<ExposedIU> getExposedIUs() {
        return ius;
    }

    /**
     * The given set is not kept: its elements are copied into a new parenting set, in natural
     * order, and each is reparented to this category.
     */
    public void setExposedIUs(SortedSet<ExposedIU> ius) {
        this.ius = new IUParentingTreeSet();
        this.ius.addAll(ius);
    }

    @XmlElement(
        name = "software"
    )
    public SortedSet<ExposedSoftwareReference> getExposedSoftware() {
        return software;
    }

    public void setExposedSoftware(SortedSet<ExposedSoftwareReference> software) {
        this.software = new SoftwareParentingTreeSet();
        this.software.addAll(software);
    }
    
    @XmlTransient
    public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
		// After this, children point at the category's parent, not at the category; children added
		// later are pointed at the category again.
		if (ius != null) {
			for (ExposedIU eiu : ius) {
				eiu.setParent(parent);
			}
		}
		if (software != null) {
			for (ExposedSoftwareReference ref : software) {
				ref.setParent(parent);
			}
		}
	}

	private final class IUParentingTreeSet extends TreeSet<ExposedIU> {
		private static final long serialVersionUID = -4326552021093405664L;

		@Override
		public boolean add(ExposedIU o) {
			// The parent is set before insertion, so even an element rejected as a duplicate is
			// reparented.
			o.setParent(ExposedCategory.this);
			return super.add(o);
		}
		
		@Override
		public boolean addAll(Collection<? extends ExposedIU> c) {
			// TreeSet.addAll can fill an empty set from a sorted source without calling add, so
			// each element is reparented here first.
			for (ExposedIU iu : c) {
				iu.setParent(ExposedCategory.this);
			}
			return super.addAll(c);
		}
	}
	
	private final class SoftwareParentingTreeSet extends TreeSet<ExposedSoftwareReference> {
		
		private static final long serialVersionUID = 4324843141404260822L;

		@Override
		public boolean add(ExposedSoftwareReference o) {
			o.setParent(ExposedCategory.this);
			return super.add(o);
		}

		@Override
		public boolean addAll(Collection<? extends ExposedSoftwareReference> c) {
			for (ExposedSoftwareReference unit : c) {
				unit.setParent(ExposedCategory.this);
			}
			return super.addAll(c);
		}
	}



	public int compareTo(ExposedCategory o) {
        if(this == o) {
            return 0;
        }
        // Only the name is compared, so categories with equal names count as one in a sorted set.
        return name.compareTo(o.name);
    }
}
