package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Told when the client's blueprint store changes.
 */
public interface IClientBlueprintListener {

	public void clientBlueprintAdded(ClientBlueprint blueprint);

	/**
	 * The blueprint's definition or install state changed.
	 */
	public void clientBlueprintChanged(ClientBlueprint blueprint);

	/**
	 * The blueprint's primary id changed from oldID.
	 */
	public void clientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID);

	public void clientBlueprintRemoved(ClientBlueprint blueprint);
}
