package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the base directory chosen for the install in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class BaseDirectoryContextImpl extends TypedContext implements IBaseDirectoryContext {

	private static final String BASE_DIRECTORY = "base_directory";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public File getBaseDirectory() {
		return (File) data.getData(BASE_DIRECTORY);
	}

	public void setBaseDirectory(File value) {
		data.setData(BASE_DIRECTORY, value);
	}
}
