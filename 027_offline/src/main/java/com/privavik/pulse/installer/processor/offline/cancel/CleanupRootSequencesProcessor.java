/*
 * A sequence step that asks the context provider's sequence machine to clean up its root
 * sequences, then returns a result that moves on to the next step.
 */
package com.privavik.pulse.installer.processor.offline.cancel;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

public class CleanupRootSequencesProcessor extends Processor {

    public SequenceResult run (IProgressMonitor monitor) {
        getContextProvider ().getSequenceMachine ().cleanupRootSequences ();
        return SequenceResult.createNext ();
    }

}
