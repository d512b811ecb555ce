/*
 * Implements ISequenceMachine with almost no behaviour, for use in the delegated runtime. It only
 * carries the filter dictionary given at construction. It reports step 0, no step names, not first
 * step and no parent, and it ignores stack logging and root cleanup. Running, branching and
 * creating child machines throw IllegalStateException.
 */
package com.privavik.pulse.installer.delegate;

import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.PrintStream;
import java.util.Dictionary;

public class DelegatedMachine implements ISequenceMachine {
	/**
	 * DelegatedRuntime builds this from the invocation request's filter, and getFilterDictionary
	 * hands back this same reference.
	 */
	private Dictionary<String,String> filter;

	public DelegatedMachine(Dictionary<String,String> filter) {
		this.filter = filter;
	}

	@Override
	public int getCurrentStep() {
		return 0;
	}

	@Override
	public String[] getStepNames() {
		return new String[0];
	}

	@Override
	public boolean isFirstStep() {
		return false;
	}

	@Override
	public SequenceResult run(IBaseContextProvider context,
			IContainer container) {
		throw new IllegalStateException("Not available in delegated runtime");
	}

	@Override
	public SequenceResult branchTo(IBranch branch, String onIdentifier) {
		throw new IllegalStateException("Not available in delegated runtime");
	}

	@Override
	public ISequenceMachine getParent() {
		return null;
	}

	@Override
	public void logSequenceStackTo(PrintStream out) {
	}
	
	@Override
	public void cleanupRootSequences() {	
	}

	/**
	 * No isolated child machines exist in the delegated runtime, so asking for one fails the same
	 * way as run and branchTo.
	 */
	@Override
	public ISequenceMachine newIsolatedChildMachine(String targetIdentifier) {
		throw new IllegalStateException("Not available in delegated runtime");
	}

	@Override
	public Dictionary<String, String> getFilterDictionary() {
		return filter;
	}

}
