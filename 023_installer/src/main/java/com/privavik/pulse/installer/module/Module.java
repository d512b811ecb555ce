package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.machine.IPausable;
import com.privavik.pulse.installer.machine.IPauseListener;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MOnActionType;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.processor.Processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * Represents a model of a single module with its embedded context and processors
 * that can be attached to track progress changes
 *
 */
public abstract class Module implements IContextScope, IPausable {
	// context and initialization
	private IScopedContextProvider context;
	
	private List<Processor> commonProcessors = new ArrayList<Processor>();
	private Map<String, List<Processor>> onProcessors = new HashMap<String, List<Processor>>();
	
	// navigation and execution helpers
	private String moduleID;
	private SortedSet<MOnRedirect> redirects;

	// pause list - should not be referenced directly, use methods
	private boolean paused;
	/**
	 * Null until the first listener is added.
	 */
	private Set<IPauseListener> pauseListeners; 

	
	public static final String EXTENSION_POINT_ID = "com.privavik.pulse.installer.common.module";
	
	public void init(IScopedContextProvider context, String moduleID, SortedSet<MOnRedirect> redirects) {
		this.context = context;
		this.moduleID = moduleID;
		this.redirects = redirects;
	}

	/**
	 * Set module's pause status
	 * @param paused
	 */
	public void setPaused(boolean paused) {
		// Setting the state it already has does nothing, so listeners hear only real changes.
		if (this.paused == paused) {
			return;
		}
		this.paused = paused;
		if (pauseListeners != null) {
			// The notification order follows the HashSet and is unspecified. Listeners must not
			// add or remove listeners during this callback, or the iteration fails.
			for (IPauseListener listener : pauseListeners) {
				listener.pauseUpdated(this, paused);
			}
		}
	}

	/**
	 * Listener events will be triggered whenever this module changes its pause state
	 * @param listener
	 */
	public void addPauseListener(IPauseListener listener) {
		if (pauseListeners == null) {
			pauseListeners = new HashSet<IPauseListener>();
		}
		// A listener that is added twice is stored, and notified, only once.
		pauseListeners.add(listener);
	}

	/**
	 * Remove managed pause listener
	 * @param listener
	 */
	public void removePauseListener(IPauseListener listener) {
		if (pauseListeners != null) {
			pauseListeners.remove(listener);
		}
	}

	/**
	 * Retrieve the current paused status of this module
	 * @return
	 */
	public boolean isPaused() {
		return paused;
	}

	
	/**
	 * Retrieve current module's identifier
	 * @return
	 */
	public String getModuleID() {
		return moduleID;
	}
	
	/**
	 * Retrieve shared context of this module
	 * @return
	 */
	public IScopedContextProvider getContextProvider() {
		return context;
	}

	/**
	 * Add a new processor that will be applied to all the pages. 
	 * @param proc
	 */
	public void addCommonProcessor(Processor proc) {
		this.commonProcessors.add(proc);
	}

	/**
	 * @return list of processors to be applied to all pages
	 */
	public List<Processor> getCommonProcessors() {
		// Returns the live list, so changes to it affect this module.
		return this.commonProcessors;
	}

	/**
	 * @return status of this module for the current context
	 */
	public IStatus validate() {
		// Always OK by default; subclasses override this to report problems.
		return Status.OK_STATUS;
	}
	
	/**
	 * Called by the {@link SequenceMachine} to start running this module
	 * @return
	 */
	public abstract SequenceResult run(RunDirection direction);

	/**
	 * Add a processor rule that will be executed when a given condition 
	 * is detected on this module page
	 * @param when
	 * @param proc
	 */
	public void addOnProcessor(String when, Processor proc) {
		List<Processor> procs = onProcessors.get(when);
		if (procs == null) {
			procs = new ArrayList<Processor>();
			onProcessors.put(when, procs);
		}
		procs.add(proc);
	}

	/**
	 * @return list of OnRedirects of this module
	 */
	public SortedSet<MOnRedirect> getOnRedirects() {
		return redirects;
	}
	
	/**
	 * @return the conditions for which on-processors are registered
	 */
	public Set<String> getModuleOn() {
		// A live view of the map's keys.
		return onProcessors.keySet();
	}

	/**
	 * @param when
	 * @return list of Processors that match a given <code>on</code> condition.
	 */
	public List<Processor> getOnProcessors(String when) {
		// Returns null, not an empty list, for a condition with no processors.
		return onProcessors.get(when);
	}

	/**
	 * Retrieve the page that marks the break point for this module.
	 * If not reached, we need to move to this page before continuing
	 * with normal execution flow. Return <code>null</code> if no
	 * break page is defined.
	 * @return
	 */
	public Object getPageForBreak(SequenceResult currentResult) {
		
		// no such page defined by default
		return null;
	}

	/**
	 * Convenience method for creating a {@link SequenceResult} from a given {@link MOnRedirect}
	 * label
	 * 
	 * @param jumpId
	 * @return
	 */
	public SequenceResult createJumpResult(String jumpId) {
		// Requires init to have supplied a non-null redirect set. The first redirect with a
		// matching id, in the set's sort order, wins.
		for (MOnRedirect redirect : getOnRedirects()) {
			if(jumpId.equals(redirect.getId())) {
				return createJumpResult(redirect);
			}
		}
		
		// we have no rule for handling this jump
		throw new IllegalArgumentException("Jump identifier " + jumpId + " was not found");
	}
	
	protected SequenceResult createJumpResult(MOnRedirect rule) {
		// Only these two actions are special. Every other action jumps to the rule itself, which
		// serves as the sequence identifier.
		switch(rule.getActionType()) {
		case RETURN_TO_CALLER:
			return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
		case GO_BACK:
			// For GO_BACK the target from getTo() travels as the extra data of a BACK result.
			return SequenceResult.createBack(rule.getTo());
		default:
			break;
		}
		
		// default behavior
		return SequenceResult.createJump(rule);
	}
	
	/**
	 * Perform a controlled pause/resume operation on this module and branch with the given result 
	 * @param branch
	 * @return
	 */
	protected SequenceResult branch(IBranch branch) {
		// Keeps the earlier state, so a module that was already paused is still paused after the
		// branch.
		boolean wasPaused = isPaused();

		// pause this module if another is running
		if (!wasPaused) {
			setPaused(true);
		}
		
		try {
			// run a child sequence
			String uri = getSequence(branch);
			return getContextProvider().getSequenceMachine().branchTo(branch, uri);
			
		} finally {	
			// revert pause setting
			if (!wasPaused) {
				setPaused(false);
			}
		}
	}
	
	/**
	 * Simulate running this module by giving a go-ahead to the next module in the list 
	 * @param direction
	 * @return
	 */
	protected SequenceResult bypassModule(RunDirection direction) {
		// Any value other than BACKWARD, including null, moves forward.
		if (RunDirection.BACKWARD == direction) {
			return SequenceResult.createBack();
		} else {
			return SequenceResult.createNext();
		}
	}

	/**
	 * Retrieve the target sequence of this branch based on ID
	 * @param branch
	 * @return
	 */
	protected String getSequence(IBranch branch) {
		// The branch class must carry @BranchID, otherwise branchId is null and this fails with a
		// NullPointerException.
		BranchID branchId = branch.getClass().getAnnotation(BranchID.class);
		String id = branchId.value();

		SortedSet<MOnRedirect> redirects = getOnRedirects();
		if (redirects != null) {
			for (MOnRedirect redirect : redirects) {
				if(id.equals(redirect.getId())) {
					return redirect.getSequence();
				}				
			}
		}

		throw new IllegalArgumentException("Could not locate an on clause which matches branch [" + id + "]");
	}
	
	public enum RunDirection { FORWARD,	BACKWARD }
	
	public Processor getRunningProcessor() {
		return null;
	}
}
