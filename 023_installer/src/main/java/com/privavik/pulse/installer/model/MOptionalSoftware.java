/*
 * Models an optional-software XML element: an id, the id of its default preset, and lists of
 * presets and categories. The XML_* constants give the element and attribute names, the lookup
 * methods find a preset or category by id, and instances sort by id.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.List;

public class MOptionalSoftware implements Serializable, Comparable<MOptionalSoftware> {
    private static final long serialVersionUID = 3354783548713552103L;
    public static final String XML_ELEMENT_NAME = "optional-software";
    public static final String XML_ID_ATTRIBUTE = "id";
    public static final String XML_DEFAULT_PRESET_ATTRIBUTE = "default-preset";

    private String id;
    /**
     * Holds a preset id, which getPresetByID can resolve against the presets list.
     */
    private String defaultPreset;
    private List<MPreset> presets;
    private List<MCategory> categories;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefaultPreset() {
        return defaultPreset;
    }

    public void setDefaultPreset(String value) {
        this.defaultPreset = value;
    }

    public List<MPreset> getPresets() {
        return presets;
    }

    public void setPresets(List<MPreset> presets) {
        this.presets = presets;
    }

    public List<MCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<MCategory> categories) {
        this.categories = categories;
    }
    
    /**
     * Returns null when there are no presets or the id is null or empty; otherwise it scans the
     * list in order and returns the first preset whose id matches, or null if none does.
     */
    public MPreset getPresetByID(String id ) {
        if ( this.presets == null || id == null || id.length() == 0 )
            return null;
        
        MPreset preset = null;
        for (MPreset p : this.presets)
            if (id.equals(p.getId())) {
                preset = p;
                break;
            }
            
        return preset;
    }
    
    /**
     * Same rules as getPresetByID, applied to the categories list.
     */
    public MCategory getCategoryByID(String id) {
        if ( this.categories == null || id == null || id.length() == 0 )
            return null;
        
        MCategory category = null;
        for(MCategory c : this.categories)
            if (id.equals(c.getId())) {
                category = c;
                break;
            }
            
        return category;
    }

    /**
     * Sorts by id; both ids must be non-null.
     */
    public int compareTo(MOptionalSoftware o) {
        return this.id.compareTo(o.id);
    }
}
