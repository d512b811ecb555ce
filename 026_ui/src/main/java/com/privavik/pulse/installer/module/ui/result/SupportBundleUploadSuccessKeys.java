/*
 * Declares the configuration keys for the page shown after a successful support bundle upload: the
 * title, the launch and forward labels, the message, an image, and an optional description, the
 * only key marked as not required.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SupportBundleUploadSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "success.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "success.launch.label")
	TextKey LAUNCH = new TextKey();

	@KeyMeta(name = "success.description", required = false)
	TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "success.image")
	ImageKey IMAGE = new ImageKey();

	@KeyMeta(name = "success.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "success.forward.label")
	TextKey FORWARD = new TextKey();

}
