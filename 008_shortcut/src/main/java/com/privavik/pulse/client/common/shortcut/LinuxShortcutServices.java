/*
 * Keeps each blueprint's shortcuts on Linux as desktop entries, built from ShortcutDefinitions,
 * and tracks the written files per blueprint in the WellKnownShortcuts record held by
 * blueprintToShortcuts. syncShortcuts writes an entry per definition through syncEntry, deletes
 * recorded entries that are not written again, removes emptied group directories and calls persist
 * only when something changed. A listener registered once, in the constructor, drops a blueprint's
 * entries when it is uninstalled or removed and moves its record when its ID changes. Each public
 * operation calls refreshIfNeeded before it touches the record.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.IClientBlueprintListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The shortcut services of Linux, which ShortcutServices.getDefault() hands out there: each
 * shortcut is a desktop entry, name.desktop in the user's applications directory
 * ($XDG_DATA_HOME/applications, by default ~/.local/share/applications), in the subdirectory of
 * its group when it has one. A blueprint that is uninstalled or removed loses its shortcuts.
 */
public class LinuxShortcutServices extends AbstractShortcutServices {

	/**
	 * Set on the first getDefault call only, so load and the listener registration run once per
	 * instance held here.
	 */
	private static LinuxShortcutServices instance;

	public static IShortcutServices getDefault() {
		if (instance == null)
			instance = new LinuxShortcutServices();
		return instance;
	}

	private LinuxShortcutServices() {
		load();
		// Adding a blueprint does nothing; only a change to a blueprint that is no longer
		// installed, a removal or a new ID acts on the record.
		ClientBlueprintServices.addClientBlueprintListener(new IClientBlueprintListener() {

			public void clientBlueprintAdded(ClientBlueprint cb) {
			}

			public void clientBlueprintChanged(ClientBlueprint cb) {
				if (!cb.isInstalled())
					deleteShortcuts(cb.getPrimaryID());
			}

			public void clientBlueprintIDUpdated(ClientBlueprint cb, String oldID) {
				updateIDOfBlueprint(oldID, cb.getPrimaryID());
			}

			public void clientBlueprintRemoved(ClientBlueprint cb) {
				deleteShortcuts(cb.getPrimaryID());
			}
		});
	}

	public String getBinaryPropertySuffix() {
		return "linux";
	}

	/**
	 * A null ID or list returns without touching disk or record, while an empty list deletes every
	 * recorded launch entry.
	 */
	public void syncShortcuts(String blueprintID, List<ShortcutDefinition> shortcuts, ShortcutDefinition uninstallShortcut) {
		if (blueprintID == null || shortcuts == null)
			return;
		refreshIfNeeded();
		WellKnownShortcuts wellKnown = getWellKnownShortcuts(blueprintID);
		// the entries recorded before, less those made again now, are no longer wanted
		Set<File> toDelete = new HashSet<File>(wellKnown.getLaunchShortcuts());
		// Recorded uninstall entries are candidates only when an uninstall definition is given, so
		// a sync without one leaves them on disk and in the record.
		if (uninstallShortcut != null)
			toDelete.addAll(wellKnown.getUninstallShortcuts());
		boolean changed = false;
		for (ShortcutDefinition def : shortcuts) {
			ShortcutSyncResult result = syncEntry(def, def.getName(), new File(def.getInstallDir(), def.getExecutablePath()),
					def.getArguments());
			wellKnown.addLaunchShortcut(result.link);
			toDelete.remove(result.link);
			// Only a CREATED or CHANGED entry counts as a change, so a sync that rewrites nothing
			// and deletes nothing skips persist.
			changed |= result.action != ShortcutSyncResultAction.UP_TO_DATE;
		}
		if (uninstallShortcut != null) {
			File target = new File(uninstallShortcut.getExecutablePath());
			// An absolute uninstaller path is used as it is; a relative one is taken under the
			// install directory.
			if (!target.isAbsolute())
				target = new File(uninstallShortcut.getInstallDir(), uninstallShortcut.getExecutablePath());
			// With uninstallNeedArgs the entry gets its name from getUninstallName and the
			// arguments of its profile; without it, the definition's own name and no arguments.
			boolean needArgs = uninstallShortcut.isUninstallNeedArgs();
			ShortcutSyncResult result = syncEntry(uninstallShortcut,
					needArgs ? getUninstallName(uninstallShortcut.getName()) : uninstallShortcut.getName(), target,
					needArgs ? getUninstallArguments(uninstallShortcut.getProfileId()) : null);
			wellKnown.addUninstallShortcut(result.link);
			toDelete.remove(result.link);
			changed |= result.action != ShortcutSyncResultAction.UP_TO_DATE;
		}
		if (!toDelete.isEmpty()) {
			changed = true;
			for (File link : toDelete) {
				link.delete();
			}
			// The deleted files leave both sets of the record, whichever one held them, before
			// their parent directories are checked.
			wellKnown.getLaunchShortcuts().removeAll(toDelete);
			wellKnown.getUninstallShortcuts().removeAll(toDelete);
			deleteEmptyParentDirs(toDelete);
		}
		if (changed)
			persist();
	}

	/**
	 * Writes the desktop entry unless it already holds the same text.
	 */
	private ShortcutSyncResult syncEntry(ShortcutDefinition def, String name, File target, String arguments) {
		// Example: group Tools and name My IDE give applications/Tools/My IDE.desktop; without a
		// group the entry lies directly in the applications directory.
		File directory = getApplicationsDirectory();
		if (def.getGroup() != null)
			directory = new File(directory, def.getGroup());
		File entry = new File(directory, ClientBlueprint.sanitizeBlueprintTitle(name) + ".desktop");

		StringBuilder text = new StringBuilder();
		text.append("[Desktop Entry]\n");
		text.append("Type=Application\n");
		text.append("Name=").append(name).append('\n');
		if (def.getDescription() != null)
			text.append("Comment=").append(def.getDescription().replace('\n', ' ')).append('\n');
		// The path is quoted, and a double quote, backtick, dollar sign or backslash in it gets a
		// backslash before it: /opt/a$b becomes "/opt/a\$b". Arguments follow unquoted, as given.
		text.append("Exec=\"").append(target.getAbsolutePath().replaceAll("([\"`$\\\\])", "\\\\$1")).append('"');
		if (arguments != null && arguments.length() > 0)
			text.append(' ').append(arguments);
		text.append('\n');
		if (def.getInstallDir() != null)
			text.append("Path=").append(def.getInstallDir().getAbsolutePath()).append('\n');
		// The Icon key is written only when the branded icon is an existing regular file.
		if (def.getBrandedIconFile() != null && def.getBrandedIconFile().isFile())
			text.append("Icon=").append(def.getBrandedIconFile().getAbsolutePath()).append('\n');
		text.append("Terminal=false\n");
		byte[] content = text.toString().getBytes(StandardCharsets.UTF_8);

		// The whole UTF-8 text is compared with the file's, so an unchanged entry is never
		// rewritten and reports UP_TO_DATE.
		if (!changedFile(entry, content))
			return new ShortcutSyncResult(entry, ShortcutSyncResultAction.UP_TO_DATE);
		// Read before writing, to tell CREATED from CHANGED.
		boolean existed = entry.exists();
		try {
			// Creates the group directory when the entry is the first in it.
			directory.mkdirs();
			OutputStream out = new FileOutputStream(entry);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// The failure leaves syncShortcuts unchecked, so that call does not reach its deletion
			// and persist steps.
			throw new RuntimeException("Unable to write desktop entry " + entry, e);
		}
		return new ShortcutSyncResult(entry, existed ? ShortcutSyncResultAction.CHANGED : ShortcutSyncResultAction.CREATED);
	}

	private static File getApplicationsDirectory() {
		String dataHome = System.getenv("XDG_DATA_HOME");
		// An unset or empty XDG_DATA_HOME falls back to user.home, read anew on each call.
		if (dataHome == null || dataHome.length() == 0)
			dataHome = System.getProperty("user.home") + "/.local/share";
		return new File(dataHome, "applications");
	}

	public void deleteShortcuts(String blueprintID) {
		if (blueprintID == null)
			return;
		refreshIfNeeded();
		// The blueprint's record is taken out of the map, so a second call for the same ID finds
		// none and does not persist again.
		WellKnownShortcuts wellKnown = blueprintToShortcuts.remove(blueprintID);
		if (wellKnown != null) {
			deleteEmptyParentDirs(wellKnown.deleteAllFiles());
			persist();
		}
	}

	public IUndoShortcutsDefinition getUndoShortcutsDefinition(String blueprintID, IProgressMonitor monitor) throws CoreException {
		refreshIfNeeded();
		FileBasedUndoShortcutsDefinition undo = new FileBasedUndoShortcutsDefinition(this) {
			@Override
			protected File getIconForShortcut(File shortcut) {
				return null;
			}
		};
		undo.setBlueprintId(blueprintID);
		try {
			undo.backupShortcuts(getWellKnownShortcuts(blueprintID), monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut",
					"Can not backup well known shortcuts for blueprint " + blueprintID, e));
		}
		return undo;
	}

	public void restoreShortcutDefinitions(IUndoShortcutsDefinition definition, IProgressMonitor monitor) throws CoreException {
		// Only undo definitions of the file-based kind, as getUndoShortcutsDefinition returns, can
		// be restored.
		if (!(definition instanceof FileBasedUndoShortcutsDefinition))
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts"));
		refreshIfNeeded();
		try {
			((FileBasedUndoShortcutsDefinition) definition).restoreBackupShortcuts(monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts", e));
		}
	}
}
