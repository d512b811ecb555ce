/*
 * Holds three File values for a standalone Eclipse install: its directory, its configuration
 * location and the path the user selected, each with its own setter.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IStandaloneEclipseDirectoryContext extends ITypedContext {

	File getStandaloneEclipseDirectory();
	void setStandaloneEclipseDirectory(File targetDirectory);	
	File getStandaloneEclipseConfiguration();
	void setStandaloneEclipseConfiguration(File targetConfiguration);	
	File getStandaloneUserSelectedPath();
	void setStandaloneUserSelectedPath(File userSelectedDirectory);	

}
