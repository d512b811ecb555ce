/*
 * Declares the configuration keys for a choice between a plugin and an IDE: a title and a message,
 * plus an image, a label and notes text for each option. Each constant is implicitly public,
 * static and final as an interface field, and its KeyMeta annotation supplies the name it is
 * looked up by in configuration.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChoosePluginOrIDEKeys extends ConsumedKeySet {

	@KeyMeta(name = "choose.plugin.or.ide.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "choose.plugin.or.ide.message")
	TextKey MESSAGE = new TextKey();
	
	@KeyMeta(name = "choose.plugin.or.ide.plugin.image")
	ImageKey PLUGIN_IMAGE = new ImageKey();
	
	@KeyMeta(name = "choose.plugin.or.ide.plugin.label")
	TextKey PLUGIN_LABEL = new TextKey();
	
	@KeyMeta(name = "choose.plugin.or.ide.plugin.notes")
	TextKey PLUGIN_NOTES = new TextKey();	

	@KeyMeta(name = "choose.plugin.or.ide.ide.image")
	ImageKey IDE_IMAGE = new ImageKey();
	
	@KeyMeta(name = "choose.plugin.or.ide.ide.label")
	TextKey IDE_LABEL = new TextKey();
	
	@KeyMeta(name = "choose.plugin.or.ide.ide.notes")
	TextKey IDE_NOTES = new TextKey();

}
