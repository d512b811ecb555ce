package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Saves a blueprint's shortcuts, and the icons they use, as copies in temporary files, and puts
 * them back on restore. Shortcuts are single files unless a platform overrides
 * {@link #backupFile}, {@link #copy} and {@link #deleteShortcut}.
 */
public abstract class FileBasedUndoShortcutsDefinition implements IUndoShortcutsDefinition {

	private final AbstractShortcutServices services;

	private String blueprintId;

	private WellKnownShortcuts wellKnown;

	private final Set<File> launchShortcuts = new HashSet<File>();

	private final Set<File> uninstallShortcuts = new HashSet<File>();

	private final Map<File, File> backups = new LinkedHashMap<File, File>();

	public FileBasedUndoShortcutsDefinition() {
		this(null);
	}

	/**
	 * @param services the services whose record of the blueprint is restored and written again
	 */
	public FileBasedUndoShortcutsDefinition(AbstractShortcutServices services) {
		this.services = services;
	}

	public String getBlueprintId() {
		return blueprintId;
	}

	public void setBlueprintId(String blueprintId) {
		this.blueprintId = blueprintId;
	}

	/**
	 * @return the icon file that the shortcut shows, saved with it, or null
	 */
	protected abstract File getIconForShortcut(File shortcut);

	/**
	 * @return a temporary copy of the file
	 */
	protected File backupFile(File file) throws IOException {
		File backup = File.createTempFile("pulse-shortcut", "backup");
		copy(file, backup);
		return backup;
	}

	protected void copy(File file, File to) throws IOException {
		Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return whether the shortcut is gone
	 */
	protected boolean deleteShortcut(File shortcut) {
		shortcut.delete();
		return !shortcut.exists();
	}

	/**
	 * Remembers which shortcuts the record holds and copies those that exist, with their icons.
	 */
	public void backupShortcuts(WellKnownShortcuts shortcuts, IProgressMonitor monitor) throws IOException {
		wellKnown = shortcuts;
		launchShortcuts.addAll(shortcuts.getLaunchShortcuts());
		uninstallShortcuts.addAll(shortcuts.getUninstallShortcuts());
		Set<File> all = new HashSet<File>(launchShortcuts);
		all.addAll(uninstallShortcuts);
		SubMonitor subMonitor = SubMonitor.convert(monitor, all.size());
		for (File shortcut : all) {
			if (shortcut.exists()) {
				backups.put(shortcut, backupFile(shortcut));
				File icon = getIconForShortcut(shortcut);
				if (icon != null && icon.isFile() && !backups.containsKey(icon))
					backups.put(icon, backupFile(icon));
			}
			subMonitor.worked(1);
		}
	}

	/**
	 * Deletes the shortcuts made since the backup, puts the saved ones back in their places and
	 * the record back as it was.
	 */
	public void restoreBackupShortcuts(IProgressMonitor monitor) throws IOException {
		WellKnownShortcuts current = services == null ? wellKnown : services.getWellKnownShortcuts(blueprintId);
		Set<File> made = new HashSet<File>(current.getLaunchShortcuts());
		made.addAll(current.getUninstallShortcuts());
		made.removeAll(launchShortcuts);
		made.removeAll(uninstallShortcuts);
		SubMonitor subMonitor = SubMonitor.convert(monitor, made.size() + backups.size());
		for (File shortcut : made) {
			deleteShortcut(shortcut);
			subMonitor.worked(1);
		}
		for (Map.Entry<File, File> backup : backups.entrySet()) {
			File original = backup.getKey();
			if (original.exists() && !deleteShortcut(original))
				throw new IOException("Can not replace " + original);
			original.getParentFile().mkdirs();
			copy(backup.getValue(), original);
			PlatformServices.getInstance().deleteAll(backup.getValue(), new NullProgressMonitor());
			subMonitor.worked(1);
		}
		current.getLaunchShortcuts().clear();
		current.getLaunchShortcuts().addAll(launchShortcuts);
		current.getUninstallShortcuts().clear();
		current.getUninstallShortcuts().addAll(uninstallShortcuts);
		if (services != null)
			services.persist();
	}
}
