/*
 * Groups the five text keys that the missing-software module and page read, each bound by KeyMeta
 * to a configuration name.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SoftwareMissingForPluginKeys extends ConsumedKeySet {

    @KeyMeta(name = "missing.software.for.plugin.title")
    public static TextKey TITLE = new TextKey();

    @KeyMeta(name = "missing.software.for.plugin.message")
    public static TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "missing.software.for.plugin.hyperlink.label")
    public static TextKey MISSING_SOFTWARE_HYPERLINK_LABEL = new TextKey();

    /**
     * Although this is a text key, the page parses its value as a red,green,blue triple, for
     * example 0,0,220.
     */
    @KeyMeta(name = "missing.software.for.plugin.hyperlink.color")
    public static TextKey MISSING_SOFTWARE_HYPERLINK_COLOR = new TextKey();

    @KeyMeta(name = "missing.software.for.plugin.update.sites.label")
    public static TextKey UPDATE_SITES_LABEL = new TextKey();

}
