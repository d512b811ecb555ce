package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.machine.IPausable;
import com.privavik.pulse.installer.machine.IPauseListener;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class Processor implements IContextScope, IPausable {
	public static final String EXTENSION_POINT_ID = "com.privavik.pulse.installer.common.processor";

	private IScopedContextProvider context;

	private String processorID; // === id of the model element
	private SortedSet<MOnRedirect> redirects;

	private Module module;

	private boolean paused;
	private Set<IPauseListener> pauseListeners;
	
	/**
	 * Lists are created on the first add for each key and keep insertion order.
	 */
	private Map<String, List<Processor>> onProcessors = new HashMap<String, List<Processor>>();

	public abstract SequenceResult run(IProgressMonitor monitor);
	
	// ========model element specific=========

	/**
	 * Returns the unique id of this processor. The unique id of a processor is
	 * the id of the model element it processes.
	 * 
	 * @return the unique id of the processor
	 */
	public final String getProcessorID() {
		return processorID;
	}

	/* ======== progress support ========= */

	public int getTotalWork() {
		// Default work units for progress. Subclasses override this to report a different size.
		return 10;
	}

	public void setPaused(boolean paused) {
		// Listeners fire only on a real change, so setting the same value twice notifies once.
		if (this.paused != paused) {
			this.paused = paused;
			if (pauseListeners != null)
				for (IPauseListener listener : pauseListeners)
					listener.pauseUpdated(this, paused);
		}
	}

	public void addPauseListener(IPauseListener listener) {
		// Created on the first add. Being a HashSet, a listener added twice is kept once, and
		// notification order is unspecified.
		if (pauseListeners == null)
			pauseListeners = new HashSet<IPauseListener>();
		pauseListeners.add(listener);
	}

	public void removePauseListener(IPauseListener listener) {
		if (pauseListeners != null)
			pauseListeners.remove(listener);
	}

	public boolean isPaused() {
		return paused;
	}

	// ======= peers ===========

	/**
	 * Initializes the processor prior to being run.
	 * 
	 * @param contextProvider
	 *            a provider from which data-store contexts may be obtained
	 * 
	 * @param processorID
	 *            the id of the processed model element
	 * 
	 * @param on
	 *            the ON redirect elements of this processor
	 */
	public void init(final IScopedContextProvider contextProvider,
			String processorID, SortedSet<MOnRedirect> on) {
		this.context = contextProvider;
		this.processorID = processorID;
		this.redirects = on;
	}

	/**
	 * Retrieves the execution context associated with this processor contributor.
	 * 
	 * @return the context for this contributor.
	 */
	public IScopedContextProvider getContextProvider() {
		return context;
	}

	/**
	 * Assigns the module associated with this processor contributor.
	 * 
	 * @param module
	 *            the containing module
	 */
	public void setModule(Module module) {
		this.module = module;
	}

	/**
	 * Retrieves the module associated with this processor contributor.
	 * 
	 * @return module the containing module
	 */
	public Module getModule() {
		return module;
	}
	
	/**
	 * Retrieves the ON redirect elements of this processor.
	 * 
	 * @return the set of ON redirect elements
	 */
	public SortedSet<MOnRedirect> getOnRedirects() {
		return redirects;
	}

	/**
	 * Searches this processor's redirects before the module's, and the first id match wins. A
	 * SortedSet is walked in its sort order. An unknown id throws IllegalArgumentException.
	 */
	protected SequenceResult createJumpResult(String jumpId) {
		Set<MOnRedirect> onClauses = getOnRedirects();
		if (onClauses != null)
			for (MOnRedirect redirect : onClauses)
				if (jumpId.equals(redirect.getId()))
					return createJumpResult(redirect);

		onClauses = getModule().getOnRedirects();
		if (onClauses != null)
			for (MOnRedirect redirect : onClauses)
				if (jumpId.equals(redirect.getId()))
					return createJumpResult(redirect);

		throw new IllegalArgumentException("Jump identifier " + jumpId + " was not found");
	}

	protected SequenceResult createJumpResult(MOnRedirect redirect) {
		// RETURN_TO_CALLER becomes a jump to the parent, and GO_BACK goes back to the redirect's
		// target. Any other action jumps to the redirect itself.
		switch (redirect.getActionType()) {
		case RETURN_TO_CALLER:
			return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
		case GO_BACK:
			return SequenceResult.createBack(redirect.getTo());
		default:
			return SequenceResult.createJump(redirect);
		}
	}

	private boolean branched;

	protected SequenceResult branch(IBranch branch) {
		// Stays true only while branchTo runs. The outer finally clears it even if the branch
		// throws.
		this.branched = true;
		try {
			SequenceResult result;

			// Pauses itself only if it was not already paused, and unpauses only in that case. A
			// caller's existing pause therefore survives the branch. Listeners see true and then
			// false only when this method changed the state.
			boolean isPaused = isPaused();
			if (!isPaused)
				setPaused(true);
			try {
				IScopedContextProvider ctx = getContextProvider();
				result = ctx.getSequenceMachine().branchTo(branch, getSequence(branch));
			} finally {
				if (!isPaused)
					setPaused(false);
			}

			return result;
		} finally {
			this.branched = false;
		}
	}

	public boolean isBranched() {
		return this.branched;
	}

	public String getLabelForProgress(String text) {
		return text;
	}

	protected String getSequence(IBranch branch) {
		Class<? extends IBranch> branchClass = branch.getClass();
		BranchID branchAnn = branchClass.getAnnotation(BranchID.class);
		String branchID = branchAnn.value();

		SortedSet<MOnRedirect> onClauses = getOnRedirects();
		if (onClauses != null)
			for (MOnRedirect redirect : onClauses)
				if (branchID.equals(redirect.getId()))
					return redirect.getSequence();

		// With no module, only this processor's own redirects are searched before the exception.
		if (getModule() != null) {
			onClauses = getModule().getOnRedirects();
			if (onClauses != null)
				for (MOnRedirect redirect : onClauses)
					if (branchID.equals(redirect.getId()))
						return redirect.getSequence();
		}

		throw new IllegalArgumentException("Could not locate an on clause which matches branch [" + branchID + "]");
	}
	
	public void addOnProcessor(String on, Processor processor) {
		List<Processor> list = onProcessors.get(on); 
		if (list == null) {
			list = new ArrayList<Processor>();
			onProcessors.put(on, list);
		}
		list.add(processor);
	}
	
	public Set<String> getProcessorOn() {
		// This is the map's live key view, so later addOnProcessor calls show through it.
		return onProcessors.keySet();
	}
	
	public List<Processor> getOnProcessors(String on) {
		// Returns null, not an empty list, for a key never added.
		return onProcessors.get(on);
	}
}
