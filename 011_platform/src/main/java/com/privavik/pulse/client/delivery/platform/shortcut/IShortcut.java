package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;

/**
 * A shortcut file on disk that starts an installed product.
 */
public interface IShortcut {

	public File getLinkFile();

	public String getName();

	/**
	 * Renames the shortcut, and its file with it.
	 */
	public void setName(String name);

	/**
	 * @return the id of the profile that the shortcut starts, the empty text when it names none
	 */
	public String getProfileId();

	/**
	 * Points the shortcut at newEclipse when it starts oldEclipse.
	 */
	public void updateShortcutIfApplicable(String oldEclipse, String newEclipse);

	public void delete();
}
