/*
 * Category wrapper built from explicit title and image keys and a pattern string, rather than from
 * an MDisplayCategory. Like the plugin wrapper, it records a label and adds the length for every
 * matching unit name. It shows itself once the sum reaches the threshold, and both of its weights
 * are fixed at 0.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;

public class ProfileCategoryWrapper extends AbstractCategoryWrapper implements ICategoryWrapper {
    
    private final TextKey titleKey;
    private final ImageKey imageKey;
    private final long visibilityThreshold;
    
    public ProfileCategoryWrapper(final TextKey titleKey, final ImageKey imageKey, final String pattern, final long visibilityThreshold) {
        super(pattern);
        this.titleKey = titleKey;
        this.imageKey = imageKey;
        this.visibilityThreshold = visibilityThreshold;
    }
    
    @Override
    public boolean process(final String iuName, final String location, final long length) {
        if (this.pattern.matcher(iuName).matches()) {
            this.labels.add(location);
            this.totalSize += length;
            return true;
        }
        
        return false;
    }

    @Override
    public boolean isShown() {
        if(this.totalSize >= visibilityThreshold) {
            return true;
        }
        
        return false;
    }

    @Override
    public TextKey getTitleKey() {
        return this.titleKey;
    }

    @Override
    public ImageKey getImageKey() {
        return this.imageKey;
    }

    @Override
    public int getDisplayWeight() {
        // When the module sorts wrappers by ascending display weight, 0 places this wrapper before
        // any category with a positive weight.
        return 0;
    }

    @Override
    public int getPatternWeight() {
        return 0;
    }

}
