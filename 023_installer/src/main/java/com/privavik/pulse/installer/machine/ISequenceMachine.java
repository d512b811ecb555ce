/*
 * Contract for a machine that steps through named steps of a sequence, reports the current step
 * and whether it is the first, and can branch into another sequence or spawn an isolated child
 * machine for one. run takes a context provider and a container and yields a SequenceResult;
 * branchTo yields one for a sequence reached through a branch. Machines link to a parent, whose
 * chain can be logged to a stream.
 */
package com.privavik.pulse.installer.machine;

import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.PrintStream;
import java.util.Dictionary;

public interface ISequenceMachine {
    public int getCurrentStep();
    public String[] getStepNames();
    public boolean isFirstStep();
    SequenceResult run(IBaseContextProvider contextProvider, IContainer containerProvider);
    SequenceResult branchTo(IBranch branch, String sequence);
    public ISequenceMachine getParent();
    public void logSequenceStackTo(PrintStream out);
    public void cleanupRootSequences();
    public ISequenceMachine newIsolatedChildMachine(String sequence);
    public Dictionary<String, String> getFilterDictionary();
}
