package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * Collections are stored and returned by reference, so changes made by the caller show through.
 */
public class MBlueprintFromCatalog implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private String id;

    private MIncludeOptionalSoftware includeOptionalSoftware;

    /**
     * A sorted set, so its order comes from the elements' ordering or the set's comparator.
     */
    private SortedSet<MSoftware> software;

    private MPrimaryShortcut primaryShortcut;

    /**
     * Separate from primaryShortcut; each may be set without the other.
     */
    private SortedSet<MShortcut> shortcuts;

    private MPathValued productFile;

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the includeOptionalSoftware
     */
    public MIncludeOptionalSoftware getIncludeOptionalSoftware() {
        return includeOptionalSoftware;
    }

    /**
     * @param includeOptionalSoftware
     *            the includeOptionalSoftware to set
     */
    public void setIncludeOptionalSoftware(MIncludeOptionalSoftware includeOptionalSoftware) {
        this.includeOptionalSoftware = includeOptionalSoftware;
    }

    /**
     * @return the software
     */
    public SortedSet<MSoftware> getSoftware() {
        return software;
    }

    /**
     * @param software
     *            the software to set
     */
    public void setSoftware(SortedSet<MSoftware> software) {
        this.software = software;
    }

    /**
     * @return the primaryShortcut
     */
    public MPrimaryShortcut getPrimaryShortcut() {
        return primaryShortcut;
    }

    /**
     * @param primaryShortcut
     *            the primaryShortcut to set
     */
    public void setPrimaryShortcut(MPrimaryShortcut primaryShortcut) {
        this.primaryShortcut = primaryShortcut;
    }

    /**
     * @return the shortcuts
     */
    public SortedSet<MShortcut> getShortcuts() {
        return shortcuts;
    }

    /**
     * @param shortcuts
     *            the shortcuts to set
     */
    public void setShortcuts(SortedSet<MShortcut> shortcuts) {
        this.shortcuts = shortcuts;
    }

    /**
     * @return the productFile
     */
    public MPathValued getProductFile() {
        return productFile;
    }

    /**
     * @param productFile
     *            the productFile to set
     */
    public void setProductFile(MPathValued productFile) {
        this.productFile = productFile;
    }

}
