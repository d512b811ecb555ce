/*
 * Holds the cache, profile and shared cache directories for a profile install.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

/**
 * Base metadata to interact with a p2 profile
 */
public interface IProfileInstallDirectoriesContext extends ITypedContext {

	File getCacheDirectory();

	void setCacheDirectory(File cacheDirectory);

	File getProfileDirectory();

	boolean isProfileCoexistent();

	/**
	 * The profile directory is set together with the escalation and user-selection flags, and
	 * wasSetByUser reads the user-selection flag back.
	 */
	void setProfileDirectory(File profileDirectory, boolean requiresEscalation,
			boolean isUserSelection);

	boolean wasSetByUser();

	void setSharedCache(File sharedCache);

	File getSharedCache();

}
