/*
 * Declares the configuration text key whose value InitializeBaseDirectoryProcessor.describeError
 * shows as the error description.
 */
package com.privavik.pulse.installer.processor.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * The {@link ConsumedKeySet} for the {@link InitializeBaseDirectoryProcessor}
 */
public interface InitializeBaseDirectoryKeys extends ConsumedKeySet {
	/**
	 * The configuration context resolves this key by the name given here.
	 */
	@KeyMeta (name="initialize.base.directory.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey ();
}
