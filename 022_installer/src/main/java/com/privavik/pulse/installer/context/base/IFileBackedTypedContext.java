package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * Context whose data is read from and written to a file.
 */
public interface IFileBackedTypedContext extends ITypedContext {

	public void readFromFile();

	/**
	 * Neither method takes a path, so the implementing type picks the file.
	 */
	public void writeToFile();
}
