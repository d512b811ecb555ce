/*
 * Declares the single configuration text key that RetrieveInvitationBlueprintProcessor reads as
 * its error description when retrieval fails.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface RetrieveInvitationBlueprintKeys extends ConsumedKeySet {

	@KeyMeta(name = "retrieve.invitation.blueprint.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
