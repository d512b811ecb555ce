/*
 * Declares the configuration keys for the page that offers a switch to 64-bit: the page title,
 * message and cancel text, plus an image, a label and notes for each of the two options, switch
 * and no switch. Each constant is a key object, and its KeyMeta annotation gives the name under
 * which its value is configured.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryOSXOfferArchSwitchKeys extends ConsumedKeySet {

	@KeyMeta(name = "delivery.osx.offer.arch.switch.title")
	TextKey OFFER_ARCH_SWITCH_TITLE = new TextKey();
	
	@KeyMeta(name = "delivery.osx.offer.arch.switch.message")
	TextKey OFFER_ARCH_SWITCH_MESSAGE = new TextKey();

	@KeyMeta(name = "delivery.osx.offer.arch.cancel")
	TextKey CANCEL = new TextKey();
	
	/**
	 * An image key, so the page reads it from the images context, while the text keys beside it
	 * are read from the configuration context.
	 */
	@KeyMeta(name = "delivery.osx.switch.option.image")
	ImageKey SWITCH_64 = new ImageKey();
	
	@KeyMeta(name = "delivery.osx.switch.option.text")
	TextKey SWITCH_64_TEXT = new TextKey();
	
	@KeyMeta(name = "delivery.osx.switch.option.notes")
	TextKey SWITCH_64_NOTES = new TextKey();
	
	@KeyMeta(name = "delivery.osx.no.switch.option.image")
	ImageKey NO_SWITCH_64 = new ImageKey();
	
	@KeyMeta(name = "delivery.osx.no.switch.option.text")
	TextKey NO_SWITCH_64_TEXT = new TextKey();
	
	@KeyMeta(name = "delivery.osx.no.switch.option.notes")
	TextKey NO_SWITCH_64_NOTES = new TextKey();

}
