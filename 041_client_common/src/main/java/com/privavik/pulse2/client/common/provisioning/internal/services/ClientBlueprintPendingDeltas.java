/*
 * Layers edits over a blueprint snapshot. The constructor copies the starting snapshot into a
 * second snapshot. Every getter and setter here, including the requirement changes, goes to that
 * copy, so its scope and conflict checks apply and the starting snapshot is left as it was. The
 * copy is the one getChangedSnapshot hands out for saving or applying.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * The changes the client makes to a blueprint snapshot before applying it (a new id, the user,
 * the personal requirements), kept apart from the snapshot they start from.
 */
public class ClientBlueprintPendingDeltas implements IModifiableClientBlueprintMeta {

	/**
	 * The starting snapshot; only toString reads it.
	 */
	private final ClientBlueprintSnapshot base;

	private final ClientBlueprintSnapshot changed;

	public ClientBlueprintPendingDeltas(ClientBlueprintSnapshot base) {
		this.base = base;
		// The copy constructor copies the ids and sets and clones each requirement, so edits to
		// changed do not reach base through shared sets or requirement objects.
		this.changed = new ClientBlueprintSnapshot(base);
	}

	/**
	 * The blueprint with the changes applied.
	 */
	public ClientBlueprintSnapshot getChangedSnapshot() {
		return changed;
	}

	@Override
	public String getPrimaryID() {
		return changed.getPrimaryID();
	}

	/**
	 * The copy's represented ids already hold the base primary id, so that id stays represented
	 * after a rename: base "a" with represented {"b"}, then setPrimaryID("c"), gives
	 * getRepresentedIDs {"a","b","c"}.
	 */
	public void setPrimaryID(String primaryID) {
		changed.setPrimaryID(primaryID);
	}

	@Override
	public SortedSet<String> getRepresentedIDs() {
		return changed.getRepresentedIDs();
	}

	public void addRepresentedID(String id) {
		changed.addRepresentedID(id);
	}

	@Override
	public int getUserID() {
		return changed.getUserID();
	}

	public void setUserID(int userID) {
		changed.setUserID(userID);
	}

	@Override
	public Version getOmniVersion() {
		return changed.getOmniVersion();
	}

	@Override
	public String getTargetEnvironment() {
		return changed.getTargetEnvironment();
	}

	public void setTargetEnvironment(String targetEnvironment) {
		changed.setTargetEnvironment(targetEnvironment);
	}

	@Override
	public Set<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return changed.getUnmodifiableScopes();
	}

	public void setUnmodifiableScopes(Set<ClientBlueprintRequirementScope> scopes) {
		changed.setUnmodifiableScopes(scopes);
	}

	@Override
	public boolean isOrphanedFromServer() {
		return changed.isOrphanedFromServer();
	}

	public void setOrphanedFromServer(boolean orphaned) {
		changed.setOrphanedFromServer(orphaned);
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return changed.getRequirementsByScope(scope);
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeOverridden) {
		return changed.getMergedRequirements(includeOverridden);
	}

	@Override
	public ClientBlueprintBranding getBranding() {
		return changed.getBranding();
	}

	@Override
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException, ConflictingRequirementsException, InvalidRequirementException {
		changed.addRequirement(scope, requirement);
	}

	@Override
	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		changed.removeRequirement(scope, requirement);
	}

	@Override
	public String toString() {
		// Names the starting snapshot, not the changed one, so it reads the same however many
		// edits were made.
		return "changes to " + base;
	}
}
