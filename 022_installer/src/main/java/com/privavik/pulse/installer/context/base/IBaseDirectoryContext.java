/*
 * Declares a typed context that holds the base directory as a java.io.File.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IBaseDirectoryContext extends ITypedContext {
    public File getBaseDirectory();
    public void setBaseDirectory(File baseDirectory);
}
