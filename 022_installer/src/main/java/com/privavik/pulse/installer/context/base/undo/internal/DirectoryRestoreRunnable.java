/*
 * Protects a directory during installation. The constructor moves the directory aside to a sibling
 * backup, which frees the original path. run deletes whatever is at the original path and renames
 * the backup back into place. cleanup deletes the backup. The constructor throws, and no undo
 * entry exists, if the path is not a directory or the rename fails.
 */
package com.privavik.pulse.installer.context.base.undo.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.context.base.IUndoRunnable;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This undoable renames a directory to a ".pulsebak" backup so that the
 * original can be restored from it when the undo runs.
 */
public class DirectoryRestoreRunnable implements IUndoRunnable {
    private final File targetDirectory;
    private final File backupDirectory;

    public DirectoryRestoreRunnable(File directory, IProgressMonitor monitor) throws CoreException
    {
        // This rejects plain files and paths that do not exist, because only whole directories are
        // backed up by renaming.
        if (!directory.isDirectory())
            throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "The file " + directory + " can not be added for restoration because it is not a directory."));
        
        this.targetDirectory = directory;
        // The backup sits next to the target, for example /opt/app is backed up as
        // /opt/app.pulsebak.
        backupDirectory = new File(directory.getParentFile(), directory.getName() + ".pulsebak");
        
        // A backup left over from an earlier run is deleted first, since renameTo onto an existing
        // directory would fail.
        if (backupDirectory.exists())
            PlatformServices.getInstance().deleteAll(backupDirectory, monitor);

        // When the rename fails, the directory stays where it was and the exception stops the undo
        // entry from being created.
        if (!directory.renameTo(backupDirectory))
            throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "The directory " + targetDirectory + " could not be added for restoration because it could not be renamed.  Likely it is in use."));
    }
        
    public int getWorkEstimate()
    {
        // A fixed weight is used, whatever the size of the directory.
        return 50;
    }

    public IStatus run(IProgressMonitor monitor)
    {
        // Anything written to the target path since construction is removed, so that the rename
        // back has a free destination.
        PlatformServices.getInstance().deleteAll(targetDirectory, monitor);

        // When the rename fails, the backup is left in place and an ERROR status is returned
        // instead of an exception.
        if (backupDirectory.renameTo(targetDirectory))
            return Status.OK_STATUS;
        else
            return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "The directory " + targetDirectory + " could not be restored from " + this.backupDirectory);
    }

    public void cleanup(IProgressMonitor monitor)
    {
        PlatformServices.getInstance().deleteAll(backupDirectory, monitor);
    }
}
