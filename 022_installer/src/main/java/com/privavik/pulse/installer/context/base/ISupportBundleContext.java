/*
 * Stores a single File for the support bundle; this setter and getter make up the whole interface.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface ISupportBundleContext extends ITypedContext {

	/**
	 * Holds the support bundle file.
	 */
	public void setSupportBundle( File bundle);
	public File getSupportBundle();
}
