/*
 * Declares the configuration text keys that hold localized descriptions for unattended failures;
 * each KeyMeta name is the lookup name, and UnattendedLoadInputFileProcessor.describeError reads
 * the missing- and invalid-setting descriptions.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Additional keys for different unattended install failure reasons
 */
public interface UnattendedFailureKeys extends ConsumedKeySet {
	@KeyMeta(name = "unattended.missing.setting.error.description")
	TextKey MISSING_SETTING_ERROR_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "unattended.invalid.setting.error.description")
	TextKey INVALID_SETTING_ERROR_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "unattended.check.actionable.profile.error.description")
	TextKey PROFILE_NOT_FOUND_ERROR_DESCRIPTION = new TextKey();
}
