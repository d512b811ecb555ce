/*
 * Declares the text keys for the optional-software choice pages, each bound through its KeyMeta
 * name to a configured string; the category page uses CATEGORY_TITLE, CATEGORY_MESSAGE and
 * IMPLIED_SOFTWARE_NOTIFICATION.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseOptionalSoftwareKeys extends ConsumedKeySet {
	
	@KeyMeta(name = "choose.optional.software.preset.title")
	TextKey PRESET_TITLE = new TextKey();
	
	@KeyMeta(name = "choose.optional.software.preset.message")
	TextKey PRESET_MESSAGE = new TextKey();
	
	@KeyMeta(name = "choose.optional.software.preset.customize.software.checkbox")
	TextKey CUSTOMIZE_SOFTWARE_CHECKBOX = new TextKey();
	
	@KeyMeta(name = "choose.optional.software.by.category.title")
	TextKey CATEGORY_TITLE = new TextKey();
	
	@KeyMeta(name = "choose.optional.software.by.category.message")
	TextKey CATEGORY_MESSAGE = new TextKey();
	
    /**
     * Formatted with MessageFormat, where {0} receives the bracketed, sorted list of missing
     * implied software titles.
     */
    @KeyMeta(name = "choose.optional.software.by.category.implied.software.notification")
    TextKey IMPLIED_SOFTWARE_NOTIFICATION = new TextKey();
    
}
