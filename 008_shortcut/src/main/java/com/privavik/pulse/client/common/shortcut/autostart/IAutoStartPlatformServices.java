package com.privavik.pulse.client.common.shortcut.autostart;

/**
 * Platform services that can start an application when the user logs in.
 */
public interface IAutoStartPlatformServices {

	/**
	 * Makes the application at path start at login under the given name.
	 */
	public void addLoginItem(String name, String path) throws Exception;

	/**
	 * Stops the application at path from starting at login.
	 */
	public void removeLoginItem(String name, String path) throws Exception;
}
