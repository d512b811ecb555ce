/*
 * Holds a single text key, bound by its KeyMeta annotation to the configuration name
 * iu.categories.x.more.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface IUCategoriesKeys extends ConsumedKeySet {
    
    @KeyMeta(
        name = "iu.categories.x.more"
    )
    public static TextKey X_MORE = new TextKey();

}
