package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The client's blueprints: looked up in the blueprint store by id or by the p2 profile they are
 * installed as, deleted, watched by listeners.
 */
public class ClientBlueprintServices {

	/**
	 * The profile property naming the blueprint a profile was installed from.
	 */
	public static final String PROFILE_BLUEPRINT_ID = "pulse.blueprintid";

	private static final List<IClientBlueprintListener> listeners = new CopyOnWriteArrayList<IClientBlueprintListener>();

	private ClientBlueprintServices() {
	}

	public static void addClientBlueprintListener(IClientBlueprintListener listener) {
		listeners.add(listener);
	}

	/**
	 * A blueprint that is not kept in the store, made of the given requirements as its shared
	 * ones.
	 */
	@SuppressWarnings("rawtypes")
	public static IClientBlueprintMeta newTransientBlueprint(String id, SortedSet requirements) {
		Set<ClientBlueprintRequirement> shared = new HashSet<ClientBlueprintRequirement>();
		for (Object requirement : requirements)
			shared.add((ClientBlueprintRequirement) requirement);
		ClientBlueprintSnapshot snapshot = new ClientBlueprintSnapshot(id);
		snapshot.setRequirements(ClientBlueprintRequirementScope.SHARED, shared);
		return snapshot;
	}

	/**
	 * The stored blueprint known by id (its primary id or one it had), null when there is none.
	 */
	public static ClientBlueprint getLocalBlueprint(String id, IProgressMonitor monitor) throws IOException {
		ClientBlueprintSnapshot[] stored = ClientBlueprintStorage.loadBlueprint(id);
		if (stored != null)
			return new ClientBlueprint(stored[0], stored[1]);
		for (String storedID : ClientBlueprintStorage.getBlueprintIDs()) {
			stored = ClientBlueprintStorage.loadBlueprint(storedID);
			if (stored != null && stored[0].getRepresentedIDs().contains(id))
				return new ClientBlueprint(stored[0], stored[1]);
		}
		return null;
	}

	/**
	 * The blueprint a location names: a blueprint id, or a URL whose last segment is one. Only
	 * the client's store is asked.
	 */
	public static ClientBlueprint getBlueprint(String location, ClientBlueprintFreshness freshness,
			IProgressMonitor monitor) throws CoreException {
		String id = location.substring(location.lastIndexOf('/') + 1);
		try {
			return getLocalBlueprint(id, monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
					"Unable to load blueprint " + location, e));
		}
	}

	/**
	 * The blueprint installed as profile (registered with it, or named by its pulse.blueprintid),
	 * null when there is none.
	 */
	public static ClientBlueprint getBlueprint(IProfile profile, IProgressMonitor monitor) {
		try {
			for (String id : ClientBlueprintRegistry.getBlueprintIDs())
				if (profile.getProfileId().equals(ClientBlueprintRegistry.loadEntry(id).profileID))
					return getLocalBlueprint(id, monitor);
			String id = profile.getProperty(PROFILE_BLUEPRINT_ID);
			return id == null ? null : getLocalBlueprint(id, monitor);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load the blueprint of profile " + profile.getProfileId(), e);
		}
	}

	/**
	 * Every stored blueprint registered as installed.
	 */
	public static Set<ClientBlueprint> getAllInstalledBlueprints() {
		Set<ClientBlueprint> installed = new HashSet<ClientBlueprint>();
		try {
			for (String id : ClientBlueprintRegistry.getBlueprintIDs()) {
				if (ClientBlueprintRegistry.loadEntry(id).installed == ClientBlueprintInstallState.INSTALLED) {
					ClientBlueprint blueprint = getLocalBlueprint(id, null);
					if (blueprint != null)
						installed.add(blueprint);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load the installed blueprints", e);
		}
		return installed;
	}

	public static void delete(ClientBlueprint blueprint) throws IOException {
		blueprint.delete(true, null);
	}

	/**
	 * The folder of the properties files the installers write for each profile they install.
	 */
	public static File getInstalledProfileMetadataDirectory() {
		return new File(ClientBlueprintStorage.getStorageDirectory(), "installs");
	}

	public static void fireClientBlueprintAdded(ClientBlueprint blueprint) {
		for (IClientBlueprintListener listener : listeners)
			listener.clientBlueprintAdded(blueprint);
	}

	public static void fireClientBlueprintChanged(ClientBlueprint blueprint) {
		for (IClientBlueprintListener listener : listeners)
			listener.clientBlueprintChanged(blueprint);
	}

	public static void fireClientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID) {
		for (IClientBlueprintListener listener : listeners)
			listener.clientBlueprintIDUpdated(blueprint, oldID);
	}

	public static void fireClientBlueprintRemoved(ClientBlueprint blueprint) {
		for (IClientBlueprintListener listener : listeners)
			listener.clientBlueprintRemoved(blueprint);
	}
}
