/*
 * Keeps the install registration of each blueprint in one properties file, as one key per field
 * built from a prefix plus the blueprint id (state.abc for id abc). Every read goes through load,
 * which parses the whole file again and yields an empty registry when the file does not exist yet.
 * Every write loads, changes the keys of one blueprint and stores the whole file back, all under
 * the class lock that the static synchronized methods also take. An entry is a detached copy, so
 * changing its fields touches nothing until save is called.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Where and whether each blueprint of the client is installed, kept in blueprint.registry in the
 * blueprint store: for a blueprint id, profile.&lt;id&gt; (its p2 profile), folder.&lt;id&gt;,
 * state.&lt;id&gt;, installed.on.&lt;id&gt; (milliseconds) and type.&lt;id&gt; (the kind of installer that
 * applied it).
 */
public class ClientBlueprintRegistry {

	public static final String FILE_NAME = "blueprint.registry";

	public enum ClientBlueprintInstallState {
		INSTALLED, UNINSTALLED, UNKNOWN
	}

	/**
	 * The registration of one blueprint; save writes it back.
	 */
	public static class ClientBlueprintRegistryEntry {

		public final String blueprintID;
		public String profileID;
		public String installationFolder;
		/**
		 * A blueprint with no state key reads as UNKNOWN.
		 */
		public ClientBlueprintInstallState installed = ClientBlueprintInstallState.UNKNOWN;
		public long installedOn;
		public String type;

		ClientBlueprintRegistryEntry(String blueprintID) {
			this.blueprintID = blueprintID;
		}

		public void save() throws IOException {
			synchronized (ClientBlueprintRegistry.class) {
				// The file is read again inside the lock, so keys written for other blueprints
				// since this entry was loaded are kept; only this blueprint's five keys change.
				Properties registry = load();
				put(registry, "profile.", profileID);
				put(registry, "folder.", installationFolder);
				put(registry, "state.", installed.name());
				put(registry, "installed.on.", String.valueOf(installedOn));
				put(registry, "type.", type);
				store(registry);
			}
		}

		/**
		 * Takes the blueprint out of the registry.
		 */
		public void remove() throws IOException {
			synchronized (ClientBlueprintRegistry.class) {
				Properties registry = load();
				for (String prefix : new String[] { "profile.", "folder.", "state.", "installed.on.", "type." })
					registry.remove(prefix + blueprintID);
				store(registry);
			}
		}

		private void put(Properties registry, String prefix, String value) {
			// A null field removes its key instead of writing it, so loadEntry reads it back as
			// null.
			if (value == null)
				registry.remove(prefix + blueprintID);
			else
				registry.setProperty(prefix + blueprintID, value);
		}
	}

	private ClientBlueprintRegistry() {
	}

	/**
	 * The registration of the blueprint; a new, unknown one when it has none.
	 */
	public static ClientBlueprintRegistryEntry loadEntryFor(ClientBlueprint blueprint) {
		return loadEntry(blueprint.getPrimaryID());
	}

	/**
	 * Always returns an entry; for an id with no keys it has null profile, folder and type, state
	 * UNKNOWN and installedOn 0.
	 */
	public static synchronized ClientBlueprintRegistryEntry loadEntry(String blueprintID) {
		Properties registry = load();
		ClientBlueprintRegistryEntry entry = new ClientBlueprintRegistryEntry(blueprintID);
		entry.profileID = registry.getProperty("profile." + blueprintID);
		entry.installationFolder = registry.getProperty("folder." + blueprintID);
		String state = registry.getProperty("state." + blueprintID);
		if (state != null)
			entry.installed = ClientBlueprintInstallState.valueOf(state);
		// A missing key reads as 0; a non-numeric value throws NumberFormatException.
		entry.installedOn = Long.parseLong(registry.getProperty("installed.on." + blueprintID, "0"));
		entry.type = registry.getProperty("type." + blueprintID);
		return entry;
	}

	/**
	 * The ids of every registered blueprint.
	 */
	public static synchronized Set<String> getBlueprintIDs() {
		Set<String> ids = new TreeSet<String>();
		// Only state keys count, and save always writes one, so every saved blueprint is listed
		// once. For example, the key state.abc yields abc.
		for (String key : load().stringPropertyNames())
			if (key.startsWith("state."))
				ids.add(key.substring("state.".length()));
		return ids;
	}

	private static File getFile() {
		return new File(ClientBlueprintStorage.getStorageDirectory(), FILE_NAME);
	}

	private static Properties load() {
		Properties registry = new SortedProperties();
		File file = getFile();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				registry.load(in);
			} catch (IOException e) {
				// A failed read surfaces as an unchecked IllegalStateException, while a failed
				// store throws IOException.
				throw new IllegalStateException("Unable to read the blueprint registry " + file, e);
			}
		}
		return registry;
	}

	private static void store(Properties registry) throws IOException {
		File file = getFile();
		// Creates the store folder on the first write.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Rewrites the whole file with every key the registry holds.
			registry.store(out, "Client blueprint registry");
		}
	}
}
