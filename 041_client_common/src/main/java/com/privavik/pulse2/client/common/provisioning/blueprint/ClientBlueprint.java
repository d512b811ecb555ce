package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintRegistryEntry;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * A blueprint the client keeps in its blueprint store: its definition, the definition last applied
 * to its p2 profile, and its registration (profile, folder, install state). Two client blueprints
 * are equal when they have the same primary id.
 */
public class ClientBlueprint implements IModifiableClientBlueprintMeta {

	private ClientBlueprintSnapshot definition;

	private ClientBlueprintSnapshot installedMeta;

	public ClientBlueprint(ClientBlueprintSnapshot snapshot) {
		this.definition = new ClientBlueprintSnapshot(snapshot);
	}

	public ClientBlueprint(ClientBlueprintPendingDeltas deltas) {
		this.definition = new ClientBlueprintSnapshot(deltas);
	}

	/**
	 * A blueprint as the store holds it.
	 */
	public ClientBlueprint(ClientBlueprintSnapshot definition, ClientBlueprintSnapshot installedMeta) {
		this.definition = definition;
		this.installedMeta = installedMeta;
	}

	@Override
	public String getPrimaryID() {
		return definition.getPrimaryID();
	}

	@Override
	public SortedSet<String> getRepresentedIDs() {
		return definition.getRepresentedIDs();
	}

	/**
	 * True when id is one of the ids the blueprint was known by.
	 */
	public boolean containsID(String id) {
		return getRepresentedIDs().contains(id);
	}

	@Override
	public int getUserID() {
		return definition.getUserID();
	}

	public int getRealmID() {
		return definition.getRealmID();
	}

	@Override
	public Version getOmniVersion() {
		return definition.getOmniVersion();
	}

	@Override
	public String getTargetEnvironment() {
		return definition.getTargetEnvironment();
	}

	@Override
	public Set<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return definition.getUnmodifiableScopes();
	}

	@Override
	public boolean isOrphanedFromServer() {
		return definition.isOrphanedFromServer();
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return definition.getRequirementsByScope(scope);
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeOverridden) {
		return definition.getMergedRequirements(includeOverridden);
	}

	@Override
	public ClientBlueprintBranding getBranding() {
		return definition.getBranding();
	}

	@Override
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException, ConflictingRequirementsException, InvalidRequirementException {
		definition.addRequirement(scope, requirement);
	}

	@Override
	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		definition.removeRequirement(scope, requirement);
	}

	/**
	 * Takes the shared part of a newer definition of the blueprint (its shared requirements,
	 * version, ids and unmodifiable scopes); the personal requirements, the primary id and the
	 * user stay.
	 */
	public void updateToNewerDefinition(ClientBlueprintSnapshot newer) {
		ClientBlueprintSnapshot updated = new ClientBlueprintSnapshot(definition);
		updated.setRequirements(ClientBlueprintRequirementScope.SHARED,
				new ClientBlueprintSnapshot(newer).getRequirementsByScope(ClientBlueprintRequirementScope.SHARED));
		updated.setOmniVersion(newer.getOmniVersion());
		updated.setUnmodifiableScopes(newer.getUnmodifiableScopes());
		for (String id : newer.getRepresentedIDs())
			updated.addRepresentedID(id);
		definition = updated;
	}

	/**
	 * The definition last applied to the blueprint's profile, null when none was.
	 */
	public IClientBlueprintMeta getInstalledMeta() {
		return installedMeta;
	}

	/**
	 * The p2 profile the blueprint is installed as, null when it has none.
	 */
	public IProfile getProfile() {
		String profileID = ClientBlueprintRegistry.loadEntryFor(this).profileID;
		if (profileID == null)
			return null;
		return P2Provider.service(IProfileRegistry.class).getProfile(profileID);
	}

	public String getInstallLocation() {
		return ClientBlueprintRegistry.loadEntryFor(this).installationFolder;
	}

	/**
	 * When the blueprint was last applied, in milliseconds.
	 */
	public long getInstalledOn() {
		return ClientBlueprintRegistry.loadEntryFor(this).installedOn;
	}

	public boolean isInstalled() {
		return ClientBlueprintRegistry.loadEntryFor(this).installed == ClientBlueprintInstallState.INSTALLED;
	}

	/**
	 * Records that meta was applied to profile: it becomes the blueprint's definition and its
	 * installed definition, and the blueprint is registered as installed in the profile's folder.
	 * With persist, the store and the registry are written and the listeners told.
	 */
	public void markApplied(IClientBlueprintMeta meta, IProfile profile, String typeDescription, boolean persist)
			throws IOException {
		String oldID = getPrimaryID();
		boolean known = ClientBlueprintRegistry.getBlueprintIDs().contains(oldID);
		ClientBlueprintRegistryEntry oldEntry = ClientBlueprintRegistry.loadEntry(oldID);
		definition = new ClientBlueprintSnapshot(meta);
		installedMeta = new ClientBlueprintSnapshot(meta);
		// a definition that names no target environment targets the one it was applied for
		if (meta.getTargetEnvironment() == null) {
			definition.setTargetEnvironment(profile.getProperty(IProfile.PROP_ENVIRONMENTS));
			installedMeta.setTargetEnvironment(profile.getProperty(IProfile.PROP_ENVIRONMENTS));
		}
		if (!persist)
			return;
		ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(this);
		entry.profileID = profile.getProfileId();
		entry.installationFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		entry.installed = ClientBlueprintInstallState.INSTALLED;
		entry.installedOn = System.currentTimeMillis();
		entry.type = typeDescription;
		ClientBlueprintStorage.saveBlueprint(definition, installedMeta);
		entry.save();
		if (!oldID.equals(getPrimaryID())) {
			ClientBlueprintStorage.deleteBlueprint(oldID);
			oldEntry.remove();
			if (known)
				ClientBlueprintServices.fireClientBlueprintIDUpdated(this, oldID);
		}
		if (known)
			ClientBlueprintServices.fireClientBlueprintChanged(this);
		else
			ClientBlueprintServices.fireClientBlueprintAdded(this);
	}

	/**
	 * Removes the blueprint from the store and the registry; with notify the listeners are told.
	 */
	public void delete(boolean notify, IProgressMonitor monitor) throws IOException {
		ClientBlueprintStorage.deleteBlueprint(getPrimaryID());
		ClientBlueprintRegistry.loadEntryFor(this).remove();
		if (notify)
			ClientBlueprintServices.fireClientBlueprintRemoved(this);
	}

	/**
	 * Appends a line to the blueprint's audit log (audit/&lt;id&gt;.log in the blueprint store):
	 * the time and the message formatted with arguments.
	 */
	public void logToAudit(String message, Object... arguments) {
		File log = new File(new File(ClientBlueprintStorage.getStorageDirectory(), "audit"), getPrimaryID() + ".log");
		log.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8)) {
			writer.write(new Date() + " " + MessageFormat.format(message, arguments) + System.lineSeparator());
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write the audit log " + log, e);
		}
	}

	/**
	 * The title as a folder or shortcut may be named: the characters file systems refuse become
	 * spaces, runs of blanks one space, and leading and trailing blanks and dots go.
	 */
	public static String sanitizeBlueprintTitle(String title) {
		if (title == null)
			return null;
		String sanitized = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ");
		return sanitized.replaceAll("^[\\s.]+|[\\s.]+$", "");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ClientBlueprint && getPrimaryID().equals(((ClientBlueprint) other).getPrimaryID());
	}

	@Override
	public int hashCode() {
		return getPrimaryID().hashCode();
	}

	@Override
	public String toString() {
		return "client " + definition;
	}
}
