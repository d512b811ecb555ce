/*
 * Declares the configuration keys read by the install success page: title, launch checkbox label,
 * description, image, message and forward button label. The name in each KeyMeta is the key's
 * configuration name.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys used by success info page.
 * 
 */
public interface InstallSuccessKeys extends ConsumedKeySet {
	@KeyMeta(name = "success.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "success.launch.label")
	public TextKey LAUNCH = new TextKey();

	/**
	 * This is the only key in the set marked as not required, and the page skips the description
	 * label when it is absent.
	 */
	@KeyMeta(name = "success.description", required = false)
	public TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "success.image")
	public ImageKey IMAGE = new ImageKey();

	@KeyMeta(name = "success.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "success.forward.label")
	public TextKey FORWARD = new TextKey();
}
