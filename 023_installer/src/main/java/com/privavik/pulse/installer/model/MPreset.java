/*
 * Models one preset: its id, title, description and icon, the sorted set of software entries it
 * holds and its customizations. The XML_* constants name the preset element and its attributes.
 * Identity rests on the id alone: equals, hashCode and compareTo all use it, so presets with the
 * same id collapse into one entry in hash or sorted sets.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedSet;

public class MPreset implements Comparable<MPreset>, Serializable {
    private static final long serialVersionUID = -8685995083389466117L;
    public static final String XML_ELEMENT_NAME = "preset";
    public static final String XML_ID_ATTRIBUTE = "id";
    public static final String XML_TITLE_ATTRIBUTE = "title";
    public static final String XML_DESCRIPTION_ATTRIBUTE = "description";
    public static final String XML_ICON_ATTRIBUTE = "icon";

    private String id;
    private String title;
    private String description;
    private String icon;
    private SortedSet<MPresetSoftware> software;
    private MCustomizations customizations;

    public String getId() {
        return this.id;
    }

    public void setId( String id ) {
        this.id = id;
    }
    
    public String getTitle() {
        return this.title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }
    
    public String getDescription() {
        return this.description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }
    
    public String getIcon() {
        return this.icon;
    }

    public void setIcon( String icon ) {
        this.icon = icon;
    }
    
    /**
     * Scans the software set in its sorted order and returns the first entry whose id equals the
     * argument; returns null when there is no set, no id or no match.
     */
    public MPresetSoftware getSoftwareByID(String id) {
        if (this.software == null || id == null)
            return null;
        
        Iterator<MPresetSoftware> iterator = this.software.iterator();
        MPresetSoftware presetSoftware = null;
        while (iterator.hasNext()) {
            MPresetSoftware ps = iterator.next();
            if (id.equals(ps.getId())) {
                presetSoftware = ps;
                break;
            }
        }
        return presetSoftware;
    }

    public SortedSet<MPresetSoftware> getSoftware() {
        return this.software;
    }

    public void setSoftware( SortedSet<MPresetSoftware> software ) {
        this.software = software;
    }

    public MCustomizations getCustomizations() {
        return this.customizations;
    }

    public void setCustomizations( MCustomizations customizations ) {
        this.customizations = customizations;
    }

    /**
     * Any object that is not an MPreset, null included, is unequal; otherwise the ids are
     * compared, so this preset's id must be non-null.
     */
    @Override
    public boolean equals( Object obj ) {
        if ( ! (obj instanceof MPreset) )
            return false;
        return this.id.equals(((MPreset)obj).id);
    }
    
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Returns zero for the same instance, otherwise orders by id, which keeps it consistent with
     * equals.
     */
    public int compareTo(MPreset p) {
        if ( this == p )
            return 0;
        return this.id.compareTo(p.id);
    }
}
