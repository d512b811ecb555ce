/*
 * Declares the keys for the error page shown when the Eclipse installation cannot take the plugin.
 * Title and message fill the page body. The image, title and description describe the option to
 * choose another directory.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface EclipseIncompatibleForPluginInstallKeys extends ConsumedKeySet {

	@KeyMeta(name = "incompatible.eclipse.for.plugin.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "incompatible.eclipse.for.plugin.message")
	TextKey MESSAGE = new TextKey();

	/**
	 * These three keys build the extra "change" option supplied by
	 * EclipseIncompatibleForPluginInstallModule.
	 */
	@KeyMeta(name = "incompatible.eclipse.for.plugin.change.image")
	ImageKey CHANGE_IMAGE = new ImageKey();

	@KeyMeta(name = "incompatible.eclipse.for.plugin.change.title")
	TextKey CHANGE_TITLE = new TextKey();

	@KeyMeta(name = "incompatible.eclipse.for.plugin.change.description")
	TextKey CHANGE_DESCRIPTION = new TextKey();

}
