package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The shortcuts that the shortcut services made for one blueprint: those that start it and those
 * that uninstall it. A shortcut is a file, or a directory such as a macOS application bundle.
 */
public class WellKnownShortcuts {

	private final Set<File> launchShortcuts = new HashSet<File>();

	private final Set<File> uninstallShortcuts = new HashSet<File>();

	public void addLaunchShortcut(File link) {
		launchShortcuts.add(link);
	}

	public void addUninstallShortcut(File link) {
		uninstallShortcuts.add(link);
	}

	/**
	 * @return the launch shortcuts themselves: changing the set changes this record
	 */
	public Set<File> getLaunchShortcuts() {
		return launchShortcuts;
	}

	/**
	 * @return the uninstall shortcuts themselves: changing the set changes this record
	 */
	public Set<File> getUninstallShortcuts() {
		return uninstallShortcuts;
	}

	public boolean hasLaunchShortcuts() {
		return !launchShortcuts.isEmpty();
	}

	/**
	 * Deletes every shortcut of the record from disk and forgets it.
	 *
	 * @return the shortcuts that were recorded
	 */
	public Set<File> deleteAllFiles() {
		Set<File> removed = deleteUninstallShortcuts();
		removed.addAll(delete(launchShortcuts));
		return removed;
	}

	/**
	 * Deletes the uninstall shortcuts from disk and forgets them; the launch shortcuts stay.
	 *
	 * @return the uninstall shortcuts that were recorded
	 */
	public Set<File> deleteUninstallShortcuts() {
		return delete(uninstallShortcuts);
	}

	private static Set<File> delete(Set<File> links) {
		Set<File> removed = new HashSet<File>(links);
		for (File link : removed) {
			PlatformServices.getInstance().deleteAll(link, new NullProgressMonitor());
		}
		links.clear();
		return removed;
	}
}
