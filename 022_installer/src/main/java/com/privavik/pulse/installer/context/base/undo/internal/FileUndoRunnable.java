/*
 * Undoes file changes made during installation: it deletes files and directories that were added,
 * and restores changed files from their saved copies. run handles the deletions first, then the
 * restores, and then calls cleanup. cleanup empties both collections and deletes any saved copies
 * that remain. Failures are gathered into one returned status rather than thrown.
 */
package com.privavik.pulse.installer.context.base.undo.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.context.base.IUndoRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An undo contribution to clean up and restore files
 */
public class FileUndoRunnable implements IUndoRunnable {
    /**
     * Files and directories to remove when the undo runs. They are filled in by code outside this
     * class, since the fields are package-visible.
     */
    List<File> toDelete = new ArrayList<File>();
    /**
     * Keys are the files to restore and values are the copies they are restored from, as shown by
     * the copy call and by the value being deleted afterwards.
     */
    Map<File, File> toRestore = new HashMap<File, File>();
    
    public int getWorkEstimate() {
        // Each restore counts five times as much as a deletion, and the sum is scaled by five. For
        // example, two deletions and one restore give (2 + 1*5) * 5 = 35.
        return (toDelete.size() + toRestore.size() * 5) * 5;
    }

    public IStatus run(IProgressMonitor monitor) {
        // The total counts one tick per deletion, five per restore and one for cleanup. For two
        // deletions and one restore that is 2 + 5 + 1 = 8.
        SubMonitor progress = SubMonitor.convert(monitor, "Restoring files...", toDelete.size() + toRestore.size() * 5 + 1);
        
        List<IStatus> problems = new ArrayList<IStatus>();

        for (File file : toDelete) {
            if (file.isDirectory()) {
                PlatformServices.getInstance().deleteAll(file, progress.newChild(2));
                // A directory that survives deleteAll is handed to getPulseTidy's addDirectory.
                if (file.exists()) {
                    UndoInstallContextImpl.getPulseTidy().addDirectory(file);
                }                
            } else {
                file.delete();
                progress.worked(1);
            }
            // A file that still exists adds a WARNING, not an ERROR, and the loop carries on with
            // the next entry.
            if (file.exists()) {
                problems.add(new Status(IStatus.WARNING, "com.privavik.pulse.installer.common", "Could not clean up [" + file.getAbsolutePath() + "]"));
            }
        }
        
        for (Map.Entry<File, File> toRestoreEntry : toRestore.entrySet()) {
            try {
                UndoInstallContextImpl.copy(toRestoreEntry.getValue(), toRestoreEntry.getKey());
                // The saved copy is deleted only if copy returned without throwing. After a
                // failure it is kept until cleanup runs.
                toRestoreEntry.getValue().delete(); // only delete if copy was successful
            } catch (Exception e) {
                problems.add(new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "Could not restore [" + toRestoreEntry.getKey().getAbsolutePath() + "]", e));
            }
        }
        
        // cleanup runs even when restores failed. It deletes the remaining saved copies, including
        // those whose restore threw.
        cleanup(progress.newChild(1));

        if (problems.isEmpty())
            return Status.OK_STATUS;
        else
            return new MultiStatus("com.privavik.pulse.installer.common", IStatus.OK, problems.toArray(new IStatus[problems.size()]), "Could not clean up some files", null);
    }

    public void cleanup(IProgressMonitor monitor) {
        // Progress counts one tick for each saved copy checked.
        monitor.beginTask("Cleaning up files...", toRestore.size());
        // The delete list is passed to getPulseTidy's removeDirectores before it is cleared, so
        // the call must come first.
        UndoInstallContextImpl.getPulseTidy().removeDirectores(toDelete);
        toDelete.clear();
        for (File restoreFile : toRestore.values()) {
            if (restoreFile.exists())
                restoreFile.delete();
            monitor.worked(1);
        }
        // Both collections end empty, so a second run or cleanup has nothing left to do.
        toRestore.clear();
        monitor.done();
    }
}
