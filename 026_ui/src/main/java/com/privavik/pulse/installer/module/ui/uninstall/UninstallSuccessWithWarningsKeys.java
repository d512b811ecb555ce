/*
 * Declares the keys for the uninstall success page that lists warnings: title, description, a bold
 * message, the list label, and two images for the list's label provider, one for warnings and one
 * for errors. Unlike the plain success keys, the description here carries no required = false
 * flag.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UninstallSuccessWithWarningsKeys extends ConsumedKeySet {

	@KeyMeta(name = "uninstall.success.with.warnings.title")
	public static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "uninstall.success.with.warnings.message")
	public static final TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "uninstall.success.with.warnings.description")
	public static final TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "uninstall.success.with.warnings.label")
	public static final TextKey LABEL = new TextKey();
	
	@KeyMeta(name = "uninstall.success.with.warnings.image")
	public static final ImageKey WARNING_IMAGE = new ImageKey();
	
	@KeyMeta(name = "uninstall.success.with.warnings.error.image")
	public static final ImageKey ERROR_IMAGE = new ImageKey();
}
