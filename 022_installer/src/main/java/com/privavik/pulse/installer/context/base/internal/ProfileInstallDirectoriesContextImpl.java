package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of {@link IProfileInstallDirectoriesContext}.
 */
public class ProfileInstallDirectoriesContextImpl extends TypedContext
		implements IProfileInstallDirectoriesContext {
	/** Key for accessing profile cache directory */
	private final static String CACHE = "cache";
	/** Key for accessing profile */
	private final static String PROFILE = "profile";
	/** Key for checking if profile is coexistent */
	private final static String COEXISTENT = "coexistent";
	/** Key for checking if profile was set by user */
	private final static String SET_BY_USER = "set_by_user";
	/** Key for shared cache */
	private static final String SHARED_CACHE = "shared_cache";

	// inherit documentation
	public File getCacheDirectory() {
		return (File) data.getData(CACHE);
	}

	// inherit documentation
	public File getProfileDirectory() {
		return (File) data.getData(PROFILE);
	}

	@Override
	public File getSharedCache() {
		// This is kept under its own key, separate from the per-profile cache directory.
		return (File) data.getData(SHARED_CACHE);
	}
	
	// inherit documentation
	public void setCacheDirectory(File absoluteCacheDir) {
		data.setData(CACHE, absoluteCacheDir);
	}

	// inherit documentation
	public void setProfileDirectory(File absoluteProfileDir,
			boolean isCoexistent, boolean setByUser) {
		// The directory and both flags are always written together, and this is the only place the
		// coexistent and set-by-user flags are set.
		data.setData(PROFILE, absoluteProfileDir);
		data.setData(COEXISTENT, new Boolean(isCoexistent));
		data.setData(SET_BY_USER, new Boolean(setByUser));
	}

	// inherit documentation
	public boolean isProfileCoexistent() {
		Boolean coexistent = (Boolean) data.getData(COEXISTENT);
		// Until setProfileDirectory has run, the flag is absent and reads as false.
		if (coexistent == null || coexistent.booleanValue() == false)
			return false;
		return true;
	}

	// inherit documentation
	public boolean wasSetByUser() {
		Boolean b = (Boolean) data.getData(SET_BY_USER);
		// This uses the same default as isProfileCoexistent: an absent flag means the directory
		// was not set by the user.
		return b == null ? false : b.booleanValue();
	}

	// inherit documentation
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	// inherit documentation
	public void setSharedCache(File sharedCache) {
		data.setData(SHARED_CACHE, sharedCache);
	}
}
