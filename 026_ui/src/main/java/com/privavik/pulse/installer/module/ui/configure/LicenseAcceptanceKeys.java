/*
 * Declares the localized text keys the license acceptance module consumes: the title and the
 * acceptance text are required, and the message key is marked optional.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Configuration keys consumed for license acceptance.
 */
public interface LicenseAcceptanceKeys extends ConsumedKeySet {

	@KeyMeta(name = "license.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "license.acceptance")
	TextKey ACCEPTANCE = new TextKey();

	@KeyMeta(name = "license.message", required = false)
	TextKey MESSAGE = new TextKey();
}
