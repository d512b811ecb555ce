/*
 * Supplies shortcut definitions for a p2 profile, looked up by a shortcut key, in three groups:
 * the primary shortcut, the other shortcuts and the uninstaller shortcut. Each group pairs readers
 * that take the profile and key with a writer that takes a name, link, tooltip, icon bytes,
 * modified date, category and link description. The primary and uninstaller writers also take a
 * go-to page file.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.eclipse.equinox.p2.engine.IProfile;

public interface IShortcutsInformationContext extends ITypedContext {
	
	// returns information for all shortcut definitions defined by the variable
	List<ShortcutDefinition> getAllShortcutDefinitions(IProfile profile, String shortcutKey);
	
	ShortcutDefinition getPrimaryShortcutDefinition(IProfile profile, String shortcutKey);
	void setPrimaryShortcut(String name, String hrefOnly, String tooltip,
			byte[] icon, Date lastModifiedDate, String category,
			String extraLinkDescription, File goToPage);
	
	List<ShortcutDefinition> getShortcutDefinitions(IProfile profile, String shortcutKey);
	void addShortcut(String name, String hrefOnly, String tooltip,
			byte[] icon, Date lastModifiedDate, String category,
			String extraLinkDescription);
	
	//called to provide the information for the current uninstaller
	ShortcutDefinition getUninstallerShortcutDefinition(IProfile profile, String shortcutKey);
	void setUninstallerShortcut(String name, String hrefOnly, String tooltip,
			byte[] icon, Date lastModifiedDate, String category,
			String extraLinkDescription, File goToPage);
	
	/**
	 * A flag for whether shortcut updating is enabled, kept separate from the shortcut definitions
	 * themselves.
	 */
	boolean isShortcutUpdatingEnabled();
	void	setShortcutUpdatingEnabled( boolean value );
}
