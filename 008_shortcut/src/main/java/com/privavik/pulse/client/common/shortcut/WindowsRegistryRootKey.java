package com.privavik.pulse.client.common.shortcut;

/**
 * The Windows registry hives that platform services read and write.
 */
public enum WindowsRegistryRootKey {
	HKEY_CURRENT_USER,
	HKEY_LOCAL_MACHINE
}
