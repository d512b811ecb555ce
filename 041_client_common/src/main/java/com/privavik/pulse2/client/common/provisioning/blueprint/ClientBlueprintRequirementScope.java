package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Whose a requirement of a blueprint is: SHARED ones come with the blueprint's definition and are
 * the same for everyone who installs it, PERSONAL ones are the installing user's own additions
 * and win over shared ones that claim the same thing.
 */
public enum ClientBlueprintRequirementScope {
	SHARED, PERSONAL
}
