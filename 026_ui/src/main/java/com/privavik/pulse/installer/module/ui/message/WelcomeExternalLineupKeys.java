/*
 * Declares the configuration keys read by the external lineup location page: text for its title,
 * message, location prompt, validation messages, browse button and file dialog, plus one error
 * image. Each @KeyMeta name is the name under which a key is looked up.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys used by the {@link WelcomeExternalLineupPage} page.
 * 
 */
public interface WelcomeExternalLineupKeys extends ConsumedKeySet {

	@KeyMeta(name = "welcome.external.lineup.title")
	public final TextKey TITLE = new TextKey();

	@KeyMeta(name = "welcome.external.lineup.message")
	public final TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "welcome.external.lineup.location.label")
	public final TextKey LOCATION_LABEL = new TextKey();

	@KeyMeta(name = "welcome.external.lineup.location.invalid")
	public final TextKey LOCATION_INVALID = new TextKey();

	@KeyMeta(name = "welcome.external.lineup.location.missing")
	public final TextKey LOCATION_MISSING = new TextKey();

	@KeyMeta(name = "welcome.external.lineup.browse")
	public final TextKey BROWSE_LABEL = new TextKey();

	@KeyMeta(name = "welcome.external.lineup.browse.message")
	public final TextKey BROWSE_MESSAGE = new TextKey();

	/**
	 * Unlike the text keys, this image is fetched through the images context, and only when an
	 * earlier location check failed.
	 */
	@KeyMeta(name = "welcome.external.lineup.error.image")
	public final ImageKey ERROR_IMAGE = new ImageKey();
}
