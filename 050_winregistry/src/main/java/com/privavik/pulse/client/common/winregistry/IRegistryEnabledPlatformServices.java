package com.privavik.pulse.client.common.winregistry;

import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;

/**
 * Platform services that read the Windows registry; PlatformServices.getInstance() hands one out
 * on Windows.
 */
public interface IRegistryEnabledPlatformServices {

	public boolean isRegistryKeyDefined(WindowsRegistryRootKey rootKey, String subKey);

	public boolean isRegistryKeyDefined(WindowsRegistryKey key);

	/**
	 * @return the named value of the key, or null when the key has no such value
	 * @throws IllegalStateException when the key does not exist
	 */
	public WindowsRegistryValue getRegistryValue(WindowsRegistryKey key, String valueName);
}
