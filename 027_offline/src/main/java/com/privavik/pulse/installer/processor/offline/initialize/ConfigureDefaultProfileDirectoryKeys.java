/*
 * Configuration keys read by the default profile directory step: a required error text plus an
 * optional coexistence flag and an optional directory name.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigureDefaultProfileDirectoryKeys extends ConsumedKeySet {
	@KeyMeta(name = "configure.default.profile.directory.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();

	/**
	 * When unset, the processor treats coexistence as enabled.
	 */
	@KeyMeta(name = "profile.coexistence.enabled", required = false)
	BooleanKey COEXISTENCE_ENABLED = new BooleanKey();

	/**
	 * When unset, the processor uses the blueprint title as the directory name.
	 */
	@KeyMeta(name = "profile.install.directory.name", required = false)
	TextKey INSTALL_DIRECTORY_NAME = new TextKey();
}
