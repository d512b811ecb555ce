/*
 * Declares a typed context that holds a default base directory as a File, set and read through one
 * setter and getter.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IDefaultBaseDirectoryContext extends ITypedContext {
    public void setDefaultBaseDirectory(File defaultBaseDirectory);
    public File getDefaultBaseDirectory();
}
