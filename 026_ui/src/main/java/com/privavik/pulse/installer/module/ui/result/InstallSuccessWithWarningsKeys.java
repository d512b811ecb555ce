/*
 * Declares the configuration keys for the success page shown when the install finished with
 * warnings, under success.with.warnings names. It mirrors InstallSuccessKeys, with DESCRIPTION
 * again the only key marked not required, and adds an error image and a label.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys used by success info with warnings page.
 * 
 */
public interface InstallSuccessWithWarningsKeys extends ConsumedKeySet {
	@KeyMeta(name = "success.with.warnings.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "success.with.warnings.launch.label")
	public TextKey LAUNCH = new TextKey();

	@KeyMeta(name = "success.with.warnings.description", required=false)
	public TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "success.with.warnings.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "success.with.warnings.forward.label")
	public TextKey FORWARD = new TextKey();

	@KeyMeta(name = "success.with.warnings.image")
	public ImageKey IMAGE = new ImageKey();

	/**
	 * ERROR_IMAGE and LABEL have no counterpart in InstallSuccessKeys.
	 */
	@KeyMeta(name = "success.with.warnings.error.image")
	public ImageKey ERROR_IMAGE = new ImageKey();

	@KeyMeta(name = "success.with.warnings.label")
	public TextKey LABEL = new TextKey();
}
