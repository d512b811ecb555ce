/*
 * Category wrapper for units that could not be resolved. It records a label for each unit name its
 * pattern matches and is shown once any label is present. Title, icon and both weights come from
 * the wrapped MDisplayCategory, and its size is always reported as -1.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.model.MDisplayCategory;

public class MissingSoftwareCategoryWrapper extends AbstractCategoryWrapper implements ICategoryWrapper {

    private final MDisplayCategory category;

    public MissingSoftwareCategoryWrapper(final MDisplayCategory category) {
        super(category.getPattern());
        this.category = category;
    }

    @Override
    public boolean process(final String iuName, final String location, final long length) {
        // The whole unit name must match. The length argument is ignored here, so no total is kept
        // for missing units.
        if (this.pattern.matcher(iuName).matches()) {
            this.labels.add(location);
            return true;
        }
        
        return false;
    }

    @Override
    public boolean isShown() {
        return !this.labels.isEmpty();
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
    public long getTotalSize() {
        // -1 marks the size as unknown; the module also passes -1 as the length for every missing
        // unit.
        return -1;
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
