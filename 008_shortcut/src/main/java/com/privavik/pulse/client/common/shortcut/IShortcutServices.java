package com.privavik.pulse.client.common.shortcut;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Creates and keeps the desktop shortcuts of installed blueprints, and their entries in the
 * system's list of installed programs. ShortcutServices.getDefault() hands out this platform's
 * implementation.
 */
public interface IShortcutServices {

	/**
	 * Makes the blueprint's shortcuts match the definitions: missing ones are created, changed ones
	 * updated, and those recorded for the blueprint but no longer defined are deleted.
	 *
	 * @param uninstallShortcut the shortcut that uninstalls the blueprint, or null to leave the
	 *            uninstall shortcuts as they are
	 */
	public void syncShortcuts(String blueprintID, List<ShortcutDefinition> shortcuts, ShortcutDefinition uninstallShortcut);

	/**
	 * Deletes the shortcuts recorded for the blueprint, and their record.
	 */
	public void deleteShortcuts(String blueprintID);

	/**
	 * Saves the blueprint's shortcuts as they are now, so that
	 * {@link #restoreShortcutDefinitions} can put them back after a failed install.
	 */
	public IUndoShortcutsDefinition getUndoShortcutsDefinition(String blueprintID, IProgressMonitor monitor) throws CoreException;

	/**
	 * Puts back the shortcuts saved by {@link #getUndoShortcutsDefinition}, deleting those made
	 * since.
	 */
	public void restoreShortcutDefinitions(IUndoShortcutsDefinition definition, IProgressMonitor monitor) throws CoreException;

	/**
	 * Adds or updates the program's entry in the system's list of installed programs.
	 */
	public IStatus registerAddRemove(AddRemoveDefinition definition);

	/**
	 * Removes the entry that {@link #registerAddRemove} made under the key suffix.
	 */
	public IStatus unregisterAddRemove(String keySuffix);

	/**
	 * @return the entry registered under the key suffix, or null when there is none
	 */
	public AddRemoveDefinition getAddRemoveDefinition(String keySuffix);
}
