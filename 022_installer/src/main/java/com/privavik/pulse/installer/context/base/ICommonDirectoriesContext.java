/*
 * Declares a typed context that holds five directories as java.io.File values: common, logs,
 * configuration, common cache and work. Each has its own getter and setter, and the interface
 * places no rule linking one directory to another.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface ICommonDirectoriesContext extends ITypedContext {
    public File getCommonDirectory();
    public void setCommonDirectory(File commonDirectory);

    public File getLogsDirectory();
    public void setLogsDirectory(File logsDirectory);

    public File getConfigurationDirectory();
    public void setConfigurationDirectory(File configurationDirectory);
    
    public File getCommonCacheDirectory();
    public void setCommonCacheDirectory(File commonCacheDirectory);
    
    public File getWorkDirectory();
    public void setWorkDirectory(File workDirectory);
}
