package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.Set;

public class MAvailableProfiles implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    public static final String XML_ELEMENT_NAME = "available-profiles";

    private Set<MEclipseVersion> eclipseVersions;

    /**
     * @return the eclipseVersions
     */
    public Set<MEclipseVersion> getEclipseVersions() {
        return eclipseVersions;
    }

    /**
     * @param eclipseVersions
     *            the eclipseVersions to set
     */
    public void setEclipseVersions(Set<MEclipseVersion> eclipseVersions) {
        this.eclipseVersions = eclipseVersions;
    }

    /**
     * Update this bean with the data from the given bean unless it is empty or
     * <code>null</code>.
     * 
     * @param availableProfiles
     */
    public void mergeWith(MAvailableProfiles availableProfiles) {
        eclipseVersions = mergeVersions(eclipseVersions, availableProfiles.getEclipseVersions());
    }

    private Set<MEclipseVersion> mergeVersions(Set<MEclipseVersion> existingSet, Set<MEclipseVersion> newSet) {
        // An empty or unset set is replaced by the new set itself, not a copy, so both beans then
        // share it.
        if (existingSet == null || existingSet.isEmpty()) {
            if (newSet != null) {
                return newSet;
            }
        }
        if (newSet != null && newSet.size() != 0) {
            // Removing first makes the new instances replace equal old ones, since add keeps an
            // existing equal element.
            existingSet.removeAll(newSet);
            // existingSet is changed in place, so it must be a mutable set.
            existingSet.addAll(newSet);
        }

        // Returns null only when both sets are null.
        return existingSet;
    }
}
