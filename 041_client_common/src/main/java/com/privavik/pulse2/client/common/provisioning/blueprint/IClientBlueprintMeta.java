package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * What a client knows of a blueprint (an installable software profile) before installing it: its
 * ids, owner, version, target environment and its requirements by scope.
 */
public interface IClientBlueprintMeta {

	/**
	 * The id the blueprint is known by now.
	 */
	public String getPrimaryID();

	/**
	 * Every id the blueprint was known by, the primary one included.
	 */
	public SortedSet<String> getRepresentedIDs();

	/**
	 * The id of the user the blueprint belongs to, -1 when none.
	 */
	public int getUserID();

	public Version getOmniVersion();

	/**
	 * The p2 environment (osgi.os=...,osgi.ws=...,osgi.arch=...) the blueprint is for, null when
	 * not fixed.
	 */
	public String getTargetEnvironment();

	/**
	 * The scopes whose requirements may not change.
	 */
	public Set<ClientBlueprintRequirementScope> getUnmodifiableScopes();

	/**
	 * True once the server no longer knows the blueprint.
	 */
	public boolean isOrphanedFromServer();

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope);

	/**
	 * The requirements of every scope together, where a personal one replaces the shared ones it
	 * conflicts with; with includeOverridden those shared ones are kept as well.
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeOverridden);

	/**
	 * The branding among the merged requirements, null when there is none.
	 */
	public ClientBlueprintBranding getBranding();
}
