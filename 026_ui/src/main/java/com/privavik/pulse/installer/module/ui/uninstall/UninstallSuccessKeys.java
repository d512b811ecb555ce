/*
 * Declares the keys for the plain uninstall success page: title, an optional description, image,
 * message and the forward button label. The preload processor loads IMAGE early, and the warnings
 * page reuses FORWARD for its own button.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UninstallSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "uninstall.success.title")
	public static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "uninstall.success.description", required = false)
	public static final TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "uninstall.success.image")
	public static final ImageKey IMAGE = new ImageKey();

	@KeyMeta(name = "uninstall.success.message")
	public static final TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "success.forward.label")
	public static final TextKey FORWARD = new TextKey();

}
