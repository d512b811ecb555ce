/*
 * A step that does no work and goes straight to the next step; its only effect here is the 250
 * units of work it reports.
 */
package com.privavik.pulse.installer.processor.offline.common;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

public class PaddingForBranchProgressProcessor extends Processor {

    public int getTotalWork () {
        return 250;
    }

    public SequenceResult run (IProgressMonitor monitor) {
        return SequenceResult.createNext ();
    }

}
