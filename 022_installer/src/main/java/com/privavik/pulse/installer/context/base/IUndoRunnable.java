package com.privavik.pulse.installer.context.base;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * One custom step in the undo stack. run is called on rollback and cleanup on success.
 * getWorkEstimate weights its share of progress, e.g. 250 out of about 1000 is a quarter.
 */
public interface IUndoRunnable {

    /**
     * Performs the undo when an installation operation has failed.
     *
     * @param pm
     */
    IStatus run(IProgressMonitor pm);

    /**
     * Performs cleanup when the installation has succeeded
     *
     * @param pm
     */
    void cleanup(IProgressMonitor pm);

    /**
     * Returns a number in the range 0-1000 representing the percentage that this observer contributes
     * to the total undo operation time (see {@link IProgressMonitor}. The total non-zero values of the
     * items in the undo stack should be about 1000. These values are only processed if they are
     * positive.
     */
    int getWorkEstimate();
}
