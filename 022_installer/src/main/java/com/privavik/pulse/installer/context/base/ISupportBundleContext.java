package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface ISupportBundleContext extends ITypedContext {

	/**
	 * Holds the support bundle file; the parameter is named Path.
	 */
	public void setSupportBundle( File Path);
	public File getSupportBundle();
}
