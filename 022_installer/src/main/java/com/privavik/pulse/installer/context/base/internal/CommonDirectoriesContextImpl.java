/*
 * Stores five directories as File values in the inherited context data, each under its own string
 * key, with a getter and a setter for each directory.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the shared directories of the client system in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class CommonDirectoriesContextImpl extends TypedContext implements ICommonDirectoriesContext {

	/**
	 * Each getter casts whatever the data holds under its key, so a value of another type stored
	 * under the same key fails with ClassCastException on read.
	 */
	private static final String COMMON = "common";
	private static final String LOGS = "logs";
	private static final String CONFIGURATION = "configuration";
	private static final String COMMON_CACHE = "common_cache";
	private static final String WORK = "work";

	/**
	 * Always OK: a directory that was never set is not reported here, so callers must check the
	 * getters for null.
	 */
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public File getCommonDirectory() {
		return (File) data.getData(COMMON);
	}

	public void setCommonDirectory(File value) {
		data.setData(COMMON, value);
	}

	public File getLogsDirectory() {
		return (File) data.getData(LOGS);
	}

	public void setLogsDirectory(File value) {
		data.setData(LOGS, value);
	}

	public File getConfigurationDirectory() {
		return (File) data.getData(CONFIGURATION);
	}

	public void setConfigurationDirectory(File value) {
		data.setData(CONFIGURATION, value);
	}

	public File getCommonCacheDirectory() {
		return (File) data.getData(COMMON_CACHE);
	}

	public void setCommonCacheDirectory(File value) {
		data.setData(COMMON_CACHE, value);
	}

	public File getWorkDirectory() {
		return (File) data.getData(WORK);
	}

	public void setWorkDirectory(File value) {
		data.setData(WORK, value);
	}
}
