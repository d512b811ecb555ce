/*
 * Declares the configuration key whose text the artifact-repository loader gives as the simple
 * error description.
 */
package com.privavik.pulse.installer.processor.online.load;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadOnlineArtifactRepositoriesKeys extends ConsumedKeySet {

	@KeyMeta(name = "load.online.artifact.repositories.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();

}
