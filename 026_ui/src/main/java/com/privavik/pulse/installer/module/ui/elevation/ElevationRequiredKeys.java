/*
 * Declares the resource keys, by name, for an elevation-required screen: title, message, and retry
 * and quit descriptions are required, while the options image, title and description are marked
 * required=false.
 */
package com.privavik.pulse.installer.module.ui.elevation;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ElevationRequiredKeys extends ConsumedKeySet {

	@KeyMeta(name="elevation.required.title")
	public TextKey TITLE = new TextKey();
	
	@KeyMeta(name="elevation.required.message")
	public TextKey MESSAGE = new TextKey();
	
	@KeyMeta(name="elevation.required.retry.description")
	public TextKey RETRY_DESCRIPTION = new TextKey();
	
	@KeyMeta(name="elevation.required.quit.description")
	public TextKey QUIT_DESCRIPTION = new TextKey();

	/**
	 * The three option keys may be absent; the required flag is false only on these.
	 */
	@KeyMeta(name="elevation.required.options.image", required=false)
	public ImageKey OPTIONS_IMAGE= new ImageKey();

	@KeyMeta(name="elevation.required.options.title", required=false)
	public TextKey OPTIONS_TITLE = new TextKey();	
	
	@KeyMeta(name="elevation.required.options.description", required=false)
	public TextKey OPTIONS_DESCRIPTION = new TextKey();	
	
}
