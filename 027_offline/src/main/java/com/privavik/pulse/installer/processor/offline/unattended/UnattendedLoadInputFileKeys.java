/*
 * Holds the text key for the description shown when loading the response file fails, which is used
 * for any error not matched to a setting exception.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Additional keys for response file loading
 */
public interface UnattendedLoadInputFileKeys extends ConsumedKeySet {
	@KeyMeta(name = "unattended.load.input.file.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
