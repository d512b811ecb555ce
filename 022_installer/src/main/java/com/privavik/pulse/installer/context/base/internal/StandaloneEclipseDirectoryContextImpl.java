/*
 * Stores three File values for installing into a standalone Eclipse: the Eclipse directory, its
 * configuration location, and the path the user selected. Each value sits under its own key in the
 * shared context data; setting one neither derives nor changes the others.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StandaloneEclipseDirectoryContextImpl extends TypedContext
        implements IStandaloneEclipseDirectoryContext {
    private static final String DIRECTORY = "directory";
    private static final String USER_SELECTED = "user_selected";
    private static final String CONFIGURATION = "configuration";

    @Override
    public File getStandaloneEclipseDirectory() {
        return (File) data.getData(DIRECTORY);
    }

    @Override
    public void setStandaloneEclipseDirectory(File directory) {
        data.setData(DIRECTORY, directory);
    }

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public File getStandaloneEclipseConfiguration() {
        return (File) data.getData(CONFIGURATION);
    }

    @Override
    public void setStandaloneEclipseConfiguration(File configuration) {
        data.setData(CONFIGURATION, configuration);
    }

    @Override
    public File getStandaloneUserSelectedPath() {
        return (File) data.getData(USER_SELECTED);
    }

    @Override
    public void setStandaloneUserSelectedPath(File path) {
        data.setData(USER_SELECTED, path);
    }

}
