package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IDefaultBaseDirectoryContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the base directory a processor offers in place of the platform default in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class DefaultBaseDirectoryContextImpl extends TypedContext implements IDefaultBaseDirectoryContext {

	private static final String DEFAULT_BASE_DIRECTORY = "default_base_directory";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public File getDefaultBaseDirectory() {
		return (File) data.getData(DEFAULT_BASE_DIRECTORY);
	}

	public void setDefaultBaseDirectory(File value) {
		data.setData(DEFAULT_BASE_DIRECTORY, value);
	}
}
