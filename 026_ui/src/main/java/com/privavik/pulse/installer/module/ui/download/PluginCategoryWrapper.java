/*
 * Category wrapper that records a label and adds the length of every unit whose name matches the
 * category pattern. It is shown only when that sum reaches the threshold given at construction.
 * Title, icon and weights come from the wrapped MDisplayCategory; the size report is inherited.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.model.MDisplayCategory;

public class PluginCategoryWrapper extends AbstractCategoryWrapper implements ICategoryWrapper {
    
    private final MDisplayCategory category;
    /**
     * The minimum summed length, in the same unit as the lengths passed to process, for isShown to
     * return true.
     */
    private final long visibilityThreshold;

    public PluginCategoryWrapper(final MDisplayCategory category, final long visibilityThreshold) {
        super(category.getPattern());
        this.category = category;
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
        // The comparison is inclusive: a total of 500 against a threshold of 500 shows the
        // category.
        if(this.totalSize >= visibilityThreshold) {
            return true;
        }
        
        return false;
    }

    @Override
    public TextKey getTitleKey() {
        return TextKey.resolve(category.getTitle());
    }

    @Override
    public ImageKey getImageKey() {
        return ImageKey.resolve(category.getImage());
    }

    @Override
    public int getDisplayWeight() {
        return category.getDisplayWeight();
    }

    @Override
    public int getPatternWeight() {
        return category.getPatternWeight();
    }

}
