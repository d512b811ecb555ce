package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * Fields stay null until set; collections are held by reference, not copied.
 */
public class MBlueprintFromInstaller implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    /**
     * guid and blueprintID are separate fields, each set independently.
     */
    private String guid;

    private String title;

    private MLineup lineup;

    private MFootprint footprint;

    private MExtendsFromCatalog extendsFromCatalog;

    private MIncludePluginRequirements includePluginRequirements;

    /**
     * Kept sorted by the set's own ordering.
     */
    private SortedSet<MSoftware> software;

    private MPrimaryShortcut primaryShortcut;

    private SortedSet<MShortcut> shortcuts;

    /**
     * Independent of guid and id fields in other types.
     */
    private String blueprintID;
    
    private MHostedAt hostedAt;

    /**
     * @return the guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param guid
     *            the guid to set
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the lineup
     */
    public MLineup getLineup() {
        return lineup;
    }

    /**
     * @param lineup
     *            the lineup to set
     */
    public void setLineup(MLineup lineup) {
        this.lineup = lineup;
    }

    /**
     * @return the hostedAt
     */
    public MHostedAt getHostedAt() {
        return hostedAt;
    }

    /**
     * @param hostedAt
     *            the hostedAt to set
     */
    public void setHostedAt(MHostedAt hostedAt) {
        this.hostedAt = hostedAt;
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
     * @param footprint
     *            the footprint to set
     */
    public void setFootprint(MFootprint footprint) {
        this.footprint = footprint;
    }

    /**
     * @return the footprint
     */
    public MFootprint getFootprint() {
        return footprint;
    }

    /**
     * @param blueprintID
     *            the blueprintID to set
     */
    public void setBlueprintID(String blueprintID) {
        this.blueprintID = blueprintID;
    }

    /**
     * @return the blueprintID
     */
    public String getBlueprintID() {
        return blueprintID;
    }

    /**
     * @param extendsFromCatalog
     *            the extendsFromCatalog to set
     */
    public void setExtendsFromCatalog(MExtendsFromCatalog extendsFromCatalog) {
        this.extendsFromCatalog = extendsFromCatalog;
    }

    /**
     * @return the extendsFromCatalog
     */
    public MExtendsFromCatalog getExtendsFromCatalog() {
        return extendsFromCatalog;
    }

    /**
     * @param includePluginRequirements
     *            the includePluginRequirements to set
     */
    public void setIncludePluginRequirements(MIncludePluginRequirements includePluginRequirements) {
        this.includePluginRequirements = includePluginRequirements;
    }

    /**
     * @return the includePluginRequirements
     */
    public MIncludePluginRequirements getIncludePluginRequirements() {
        return includePluginRequirements;
    }

}
