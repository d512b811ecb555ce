/*
 * Configuration keys for the delivery fatal error page. They cover the title and message, the
 * image, label and description of the option that opens the support bundle, and the quit option's
 * description. Each KeyMeta name is the configuration lookup key.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryFatalErrorKeys extends ConsumedKeySet {

	@KeyMeta(name = "delivery.fatal.error.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "delivery.fatal.error.title")
	TextKey TITLE = new TextKey();

	/**
	 * The three SHOW keys are consumed together by createShowOption in DeliveryFatalErrorPage.
	 */
	@KeyMeta(name = "delivery.fatal.show.description")
	TextKey SHOW_DESCRIPTION = new TextKey();

	@KeyMeta(name = "delivery.fatal.show.label")
	TextKey SHOW_LABEL = new TextKey();

	@KeyMeta(name = "delivery.fatal.show.image")
	ImageKey SHOW_IMAGE = new ImageKey();

	@KeyMeta(name = "delivery.fatal.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();

}
