package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * Collects what an install changes: backed-up files, new files, profiles, artifacts and custom
 * runnables. A failed operation can then be rolled back with undo or undoTo, and a successful one
 * finished with cleanup.
 */
@ContextMeta(alwaysAvailable=true)
public interface IUndoInstallContext extends ITypedContext {

    /**
     * Prepares to change the contents of the file, storing a backup so it can be recovered if the
     * operation rolls back.
     *
     * @param f
     * @throws IOException
     */
    void addFileToRestore(File f) throws IOException;

    /**
     * Adds a new file. This file will be removed in case of cleanup.
     *
     * @param f
     */
    void addFileToDelete(File f);

    /**
     * Adds a new profile. The profile will be removed in case of cleanup
     *
     * @param p
     */
    void addProfileToDelete(IProfile p);

    /**
     * Adds artifacts to delete in case of a rollback
     *
     * @param r
     * @param desc
     */
    void addArtifactsToDelete(IArtifactRepository r, Collection<IArtifactDescriptor> desc);

    /**
     * Adds an undo runnable that will be executed on rollback
     *
     * @param r
     */
    void addUndoRunnable(IUndoRunnable r);

    /**
     * Performs an undo, returning the status of the rollback.
     *
     * @param pm
     * @return
     */
    IStatus undo(IProgressMonitor pm);

    /**
     * Performs a cleanup upon successful completion of the operation. This will typically, for
     * example, delete backed up files.
     *
     * @param pm
     */
    void cleanup(IProgressMonitor pm);

    /**
     * @return true if there is anything to undo.
     */
    boolean canUndo();

    /**
     * Prepares to change the contents of the directory, taking a backup so it can be recovered if
     * the operation rolls back. Files copied into the directory will not automatically be deleted if
     * the directory is undone.
     *
     * @param dir
     * @return
     */
    IStatus addDirectoryToRestore(File dir, IProgressMonitor pm);

    /**
     * Creates a new checkpoint that can be used to undo to a specific point.
     *
     * @return
     */
    UndoCheckpoint checkpoint();

    /**
     * Performs an undo to a specific point.
     *
     * @param undoCheckpoint
     * @return
     */
    IStatus undoTo(UndoCheckpoint undoCheckpoint, IProgressMonitor pm);
    
    /**
     * Marks a point for undoTo. It carries only its creation time, so two checkpoints made in the
     * same millisecond have equal getWhen values.
     */
    public final static class UndoCheckpoint {
        private long when;
        
        public UndoCheckpoint() {
            // Wall-clock milliseconds. A system clock change between checkpoints can make a later
            // checkpoint report an earlier time.
            this.when = System.currentTimeMillis();
        }

        public long getWhen() {
            return when;
        }

        /**
         * For a checkpoint made at 12345 ms this gives
         * "[{Class:com.privavik.pulse.installer.context.base.IUndoInstallContext$UndoCheckpoint},
         * {when:12345}".
         */
        public String toString() {
            StringBuilder buf=new StringBuilder();
            buf.append("[{Class:");
            buf.append(this.getClass().getName());
            buf.append("}, {when:");
            buf.append(when);
            buf.append("}");
            
            return buf.toString();
        }
    }
}
