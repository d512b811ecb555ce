package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * What the shortcut services of every platform share: the record of which shortcuts belong to
 * which blueprint, kept in the file shortcuts.properties of the configuration directory, and the
 * defaults of a platform without a list of installed programs.
 */
public abstract class AbstractShortcutServices implements IShortcutServices {

	private static final String STORAGE_FILE = "shortcuts.properties";

	private static final String LAUNCH = "launch";

	private static final String UNINSTALL = "uninstall";

	private static File configurationDirectory;

	/**
	 * The shortcut records by blueprint id.
	 */
	protected Map<String, WellKnownShortcuts> blueprintToShortcuts = new HashMap<String, WellKnownShortcuts>();

	private File loadedFile;

	private long loadedStamp;

	/**
	 * Sets the directory whose shortcuts.properties holds the records. Without one, the records
	 * live only as long as the program.
	 */
	public static void setConfigurationDirectory(File directory) {
		configurationDirectory = directory;
	}

	/**
	 * @return the suffix of the properties that name this platform's binaries (such as "osx")
	 */
	public abstract String getBinaryPropertySuffix();

	private static File getStorageFile() {
		File directory = configurationDirectory;
		return directory == null ? null : new File(directory, STORAGE_FILE);
	}

	/**
	 * Reads the records from the configuration directory; a missing or unreadable file gives none.
	 * Each property is blueprintId.launch.N or blueprintId.uninstall.N, its value a shortcut's path.
	 */
	protected void load() {
		Map<String, WellKnownShortcuts> loaded = new HashMap<String, WellKnownShortcuts>();
		File file = getStorageFile();
		if (file != null && file.isFile()) {
			Properties properties = new Properties();
			try {
				InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not read shortcuts from " + file, e);
			}
			for (String key : properties.stringPropertyNames()) {
				int index = key.lastIndexOf('.');
				int typeDot = index < 0 ? -1 : key.lastIndexOf('.', index - 1);
				if (typeDot < 0)
					continue;
				String blueprintId = key.substring(0, typeDot);
				String type = key.substring(typeDot + 1, index);
				WellKnownShortcuts shortcuts = loaded.get(blueprintId);
				if (shortcuts == null) {
					shortcuts = new WellKnownShortcuts();
					loaded.put(blueprintId, shortcuts);
				}
				File link = new File(properties.getProperty(key));
				if (LAUNCH.equals(type))
					shortcuts.addLaunchShortcut(link);
				else if (UNINSTALL.equals(type))
					shortcuts.addUninstallShortcut(link);
			}
		}
		blueprintToShortcuts = loaded;
		remember(file);
	}

	/**
	 * Writes the records to the configuration directory, creating it when needed.
	 */
	protected void persist() {
		File file = getStorageFile();
		if (file == null)
			return;
		Properties properties = new Properties();
		for (Map.Entry<String, WellKnownShortcuts> entry : blueprintToShortcuts.entrySet()) {
			put(properties, entry.getKey() + "." + LAUNCH, entry.getValue().getLaunchShortcuts());
			put(properties, entry.getKey() + "." + UNINSTALL, entry.getValue().getUninstallShortcuts());
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				properties.store(out, "Shortcuts by blueprint");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not write shortcuts to " + file, e);
		}
		remember(file);
	}

	private static void put(Properties properties, String prefix, Set<File> links) {
		int n = 0;
		for (File link : links) {
			properties.setProperty(prefix + "." + n++, link.getAbsolutePath());
		}
	}

	private void remember(File file) {
		loadedFile = file;
		loadedStamp = file == null ? 0 : file.lastModified();
	}

	/**
	 * Reads the records again when another configuration directory was set, or another program
	 * changed the file, since they were last read or written.
	 */
	protected void refreshIfNeeded() {
		File file = getStorageFile();
		if (file == null ? loadedFile != null : !file.equals(loadedFile) || file.lastModified() != loadedStamp)
			load();
	}

	/**
	 * @return the blueprint's record, a new empty one if it has none yet
	 */
	protected WellKnownShortcuts getWellKnownShortcuts(String blueprintID) {
		WellKnownShortcuts shortcuts = blueprintToShortcuts.get(blueprintID);
		if (shortcuts == null) {
			shortcuts = new WellKnownShortcuts();
			blueprintToShortcuts.put(blueprintID, shortcuts);
		}
		return shortcuts;
	}

	/**
	 * Moves the shortcuts recorded under the old blueprint id to the new one.
	 */
	protected void updateIDOfBlueprint(String oldID, String newID) {
		refreshIfNeeded();
		WellKnownShortcuts shortcuts = blueprintToShortcuts.remove(oldID);
		if (shortcuts != null) {
			blueprintToShortcuts.put(newID, shortcuts);
			persist();
		}
	}

	/**
	 * @return whether writing content to the file would change it: true when the file is missing
	 *         or holds other bytes, false when there is no content to write
	 */
	protected boolean changedFile(File file, byte[] content) {
		if (content == null)
			return false;
		if (!file.isFile() || file.length() != content.length)
			return true;
		try {
			return !Arrays.equals(Files.readAllBytes(file.toPath()), content);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * @return whether a shortcut whose icon is at location would have to point at file instead
	 */
	protected boolean changedFile(String location, File file) {
		return changedValue(location, file == null ? null : file.getAbsolutePath());
	}

	/**
	 * @return whether the values differ; null and the empty text count as the same
	 */
	protected boolean changedValue(String oldValue, String newValue) {
		return !(oldValue == null ? "" : oldValue).equals(newValue == null ? "" : newValue);
	}

	/**
	 * Deletes the directories that held the given shortcuts (a shortcut group) when they are left
	 * empty.
	 */
	protected void deleteEmptyParentDirs(Set<File> links) {
		for (File link : links) {
			File parent = link.getParentFile();
			String[] children = parent == null ? null : parent.list();
			if (children != null && children.length == 0)
				parent.delete();
		}
	}

	/**
	 * @return the arguments that make the product installed by the profile uninstall itself
	 */
	protected String getUninstallArguments(String profileId) {
		return "-uninstallPulse " + profileId;
	}

	/**
	 * @return the name of the shortcut that uninstalls the product with the given name
	 */
	protected String getUninstallName(String name) {
		return "Uninstall " + name;
	}

	/**
	 * A platform without a list of installed programs has nothing to register.
	 */
	public IStatus registerAddRemove(AddRemoveDefinition definition) {
		return Status.OK_STATUS;
	}

	public IStatus unregisterAddRemove(String keySuffix) {
		return Status.OK_STATUS;
	}

	public AddRemoveDefinition getAddRemoveDefinition(String keySuffix) {
		return null;
	}

	/**
	 * Points the blueprint's shortcuts that start previousEXEFilepath at currentEXEFilepath, with
	 * the new name, icon and description. Nothing to do where shortcuts don't name an executable.
	 */
	public void updateShortcutsMatchingEXE(String blueprintID, File installDirFile, String previousEXEFilepath,
			String currentEXEFilepath, String productName, byte[] iconData, String productDescription) {
	}

	/**
	 * @return whether a profile at this path lives inside the product it installs
	 */
	public boolean hasCoexistentProfile(String profilePath) {
		return false;
	}

	/**
	 * @return the executable that the blueprint's uninstall shortcut starts, or null
	 */
	public File getUninstallerTarget(String blueprintID) {
		return null;
	}
}
