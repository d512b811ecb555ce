package com.privavik.pulse.client.common.autostart;

/**
 * Stand-in for the macOS login-items API. The real class is a JNI wrapper whose native library,
 * NativeAutoStart, is not in this repository; the caller loads that library first. Where no
 * library providing these native methods is loaded, each call fails with an
 * IllegalStateException instead of changing anything.
 */
public class OSXAutoStart {

	/**
	 * Adds the application at path to the user's login items under name.
	 */
	public void enableAutoStart(String name, String path) {
		try {
			addLoginItem(name, path);
		} catch (UnsatisfiedLinkError e) {
			throw new IllegalStateException("The NativeAutoStart library is not loaded", e);
		}
	}

	/**
	 * Removes the application at path from the user's login items.
	 */
	public void disableAutoStart(String name, String path) {
		try {
			removeLoginItem(name, path);
		} catch (UnsatisfiedLinkError e) {
			throw new IllegalStateException("The NativeAutoStart library is not loaded", e);
		}
	}

	private native void addLoginItem(String name, String path);

	private native void removeLoginItem(String name, String path);
}
