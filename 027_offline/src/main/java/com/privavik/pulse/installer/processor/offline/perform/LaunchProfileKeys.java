/*
 * Declares three configuration keys for error texts about launching a profile: a general
 * description, one for a missing executable and one for a failed launch. KeyMeta binds each key to
 * its property name.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LaunchProfileKeys extends ConsumedKeySet
{
	@KeyMeta(name = "launch.profile.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();

	@KeyMeta(name = "launch.profile.missing.exe.error.description")
	TextKey MISSING_EXE_ERROR_DESCRIPTION = new TextKey();

	@KeyMeta(name = "launch.profile.failed.launch.error.description")
	TextKey FAILED_LAUNCH_ERROR_DESCRIPTION = new TextKey();
}
