/*
 * Groups the installable units and software entries a delivery package exposes, as two sorted sets
 * mapped to repeated "iu" and "software" XML elements; equals and hashCode compare the two sets,
 * with null matching only null.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackageExtraSoftware extends ModelObject {
    private SortedSet<DeliveryPackageIncludeExposedIU> includedIUs;
    private SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware;
    
    @XmlElement(name="iu")
    public SortedSet<DeliveryPackageIncludeExposedIU> getIncludedIUs() {
        return includedIUs;
    }

    public void setIncludedIUs(SortedSet<DeliveryPackageIncludeExposedIU> includedIUs) {
        this.includedIUs = includedIUs;
    }

    @XmlElement(name="software")
    public SortedSet<DeliveryPackageIncludeExposedSoftware> getIncludedSoftware() {
        return includedSoftware;
    }

    public void setIncludedSoftware(
            SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware) {
        this.includedSoftware = includedSoftware;
    }

    @Override
    public int hashCode() {
        // The two sets are weighted by 7 and 11 so that swapping the same contents between them
        // usually changes the hash; a null set adds 0.
        int result = 0;
        result += 7 * ((includedIUs == null) ? 0 : includedIUs.hashCode());
        result += 11 * ((includedSoftware == null) ? 0 : includedSoftware.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DeliveryPackageExtraSoftware))
            return false;
        DeliveryPackageExtraSoftware other = (DeliveryPackageExtraSoftware) obj;
        // Null-aware comparison: two null sets are equal, a null set never equals a non-null one,
        // otherwise Set.equals decides.
        if (includedIUs == null) {
            if (other.includedIUs != null)
                return false;
            } else if (!includedIUs.equals(other.includedIUs))
                return false;
        if (includedSoftware == null) {
            if (other.includedSoftware!= null)
                return false;
            } else if (!includedSoftware.equals(other.includedSoftware))
                return false;
        return true;
    }
}
