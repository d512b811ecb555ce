package com.privavik.pulse.client.common.winregistry;

import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;

/**
 * A key of the Windows registry: its hive and its path under the hive, such as
 * SOFTWARE\Microsoft\Windows\CurrentVersion\Run.
 */
public class WindowsRegistryKey {

	private final WindowsRegistryRootKey rootKey;

	private final String path;

	public WindowsRegistryKey(WindowsRegistryRootKey rootKey, String path) {
		this.rootKey = rootKey;
		this.path = path;
	}

	public WindowsRegistryRootKey getRootKey() {
		return rootKey;
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the last segment of the path: Run for SOFTWARE\Microsoft\Windows\CurrentVersion\Run
	 */
	public String getName() {
		return path.substring(path.lastIndexOf('\\') + 1);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WindowsRegistryKey && rootKey == ((WindowsRegistryKey) obj).rootKey
				&& path.equals(((WindowsRegistryKey) obj).path);
	}

	@Override
	public int hashCode() {
		return rootKey.hashCode() ^ path.hashCode();
	}

	@Override
	public String toString() {
		return rootKey + "\\" + path;
	}
}
