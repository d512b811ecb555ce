package com.privavik.pulse.installer.processor.offline.licenses;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys that will be used to supply licenses for the Pulse.
 */
public interface LicenseKeys extends ConsumedKeySet {
	/**
	 * Text of the license.
	 */
	@KeyMeta(name = "license.value")
	public static TextKey LICENSE_TEXT = new TextKey ();
	
	/**
	 * Description of an error if there is a problem with licenses.
	 */
	@KeyMeta(name = "license.error.description")
	public static TextKey ERROR_DESCRIPTION = new TextKey ();
}
