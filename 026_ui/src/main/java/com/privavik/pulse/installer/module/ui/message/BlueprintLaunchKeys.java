/*
 * Declares the keys for the launch page: its title, description, image, bold message, checkbox
 * label and forward-button text.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface BlueprintLaunchKeys extends ConsumedKeySet {

	@KeyMeta(name = "launch.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "launch.label")
	TextKey LABEL = new TextKey();

	@KeyMeta(name = "launch.image")
	ImageKey IMAGE = new ImageKey();

	@KeyMeta(name = "launch.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "launch.description")
	TextKey DESCRIPTION = new TextKey();
	
	/**
	 * Read by the page to label its forward button.
	 */
	@KeyMeta(name = "launch.forward.label")
	TextKey FORWARD = new TextKey();
	
}
