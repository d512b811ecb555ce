/*
 * Adds scope-by-scope requirement changes to the read-only blueprint view; the snapshot and the
 * pending deltas implement it, the deltas by passing each call on to their changed snapshot.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

/**
 * A blueprint whose requirements may be changed, scope by scope.
 */
public interface IModifiableClientBlueprintMeta extends IClientBlueprintMeta {

	/**
	 * Adds requirement to scope; an equal one already there is kept.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException, ConflictingRequirementsException, InvalidRequirementException;

	/**
	 * Takes requirement out of scope; a locked scope throws UnmodifiableScopeException even when
	 * the requirement is absent.
	 */
	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException;
}
