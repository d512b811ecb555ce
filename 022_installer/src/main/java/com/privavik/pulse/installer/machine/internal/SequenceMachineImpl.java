/*
 * Drives an installer through the module runs of a sequence from the installer instance model,
 * creating each module and its processors from extension-registry entries whose filters match the
 * OS, architecture, container mode and blueprint source. run picks the primary sequence, fills the
 * module and processor maps, prepares the container and hands off to runSequence. The runSequence
 * loop pushes each Location onto a stack, refreshes step names and key scopes, runs the module,
 * and then moves forward, jumps to another sequence or pops the stack to go back, as the module's
 * result asks. branchTo starts a child machine that shares the parent's maps and runs a named
 * sequence in a branch container. The child folds the parent's key scopes into its own, and key
 * scopes, step names and stack logs are all derived from the live location stacks of a machine and
 * its ancestors.
 */
package com.privavik.pulse.installer.machine.internal;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.common.internal.Activator;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IDynamicKeyScopes;
import com.privavik.pulse.installer.context.IScopeKeysOverrideable;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.exception.NoSuchModuleException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.exception.NoSuchProcessorException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Holds the state of one run; a machine made by branchTo keeps a parent link, so key scopes, stack
 * logs and cleanup walk up the chain of machines.
 */
@ContextConsumer ( { IConfigurationContext.class, IInstallerInstanceContext.class } )
@ContainerConsumer ( IContainer.class )
public class SequenceMachineImpl implements ISequenceMachine, IContextScope {

	// Set by run or runBranch; builds the scoped context for every module and processor, and
	// branchTo uses it to reach the container.
	private IBaseContextProvider context;

	// Context scoped to this machine; resolveName reads configuration through it, and run narrows
	// its key scopes to the primary sequence's scope.
	private IScopedContextProvider scopedContext;

	// One module run within a sequence: index counts runs across the whole sequence, not within a
	// step. Construction at once creates and initializes the module and every processor of the
	// run, so each new Location has fresh instances, while a Location popped from the stack brings
	// back its earlier ones.
	private class Location {

		MSequence sequence;
		MStep step;
		int index;

		private MRun run;
		private Module module;

		public Location(MSequence sequence, MStep step, int index)
				throws NoSuchModuleException, InstantiationException,
				NoSuchProcessorException {
			this.sequence = sequence;
			this.step = step;
			this.index = index;
			init();
		}

		/**
		 * Module and processors get the scopes of the stacked sequences plus this sequence's, the
		 * run's and, for processors, their own scope; the new Location is not yet on the stack
		 * while this runs.
		 */
		private void init() throws NoSuchModuleException,
				InstantiationException, NoSuchProcessorException {
			run = sequence.getIndexedRun(index);
			module = findModuleToRun(run);
			module.init(context.scopedContext(module,
					extractSequenceKeyScopes(sequence.getKeyScope(),
							run.getKeyScope())), run.getModule(),
					run.getOnRedirects());

			// Each processor listed on the run is tied to the module and registered as one of its
			// common processors.
			if (run.getProcessors() != null) {
				for (MProcessor mp : run.getProcessors()) {
					Processor processor = getProcesor(mp);
					processor.init(context.scopedContext(processor,
							extractSequenceKeyScopes(sequence.getKeyScope(),
									run.getKeyScope(), mp.getKeyScope())), mp
							.getId(), mp.getOnRedirects());
					processor.setModule(module);
					module.addCommonProcessor(processor);
					if (mp.getOnRedirects() != null) {
						// Processors under a processor's redirects are attached to that processor,
						// keyed by the redirect id, not to the module.
						for (MOnRedirect onRedirect : mp.getOnRedirects()) {
							if (onRedirect.getProcessors() != null) {
								for (MProcessor pp2 : onRedirect.getProcessors()) {
									Processor p2 = getProcesor(pp2);
									p2.init(
											context.scopedContext(
													p2,
													extractSequenceKeyScopes(
															sequence
																	.getKeyScope(),
															run.getKeyScope(),
															pp2.getKeyScope())),
											pp2.getId(), pp2.getOnRedirects());
									p2.setModule(module);
									processor.addOnProcessor(onRedirect.getId(), p2);
								}
							}
						}
					}
				}
			}
			// Run-level redirect processors go to the module under their redirect id.
			if (run.getOnRedirects() != null) {
				for (MOnRedirect mp : run.getOnRedirects()) {
					if (mp.getProcessors() != null) {
						for (MProcessor pp : mp.getProcessors()) {
							Processor p = getProcesor(pp);
							p.init(context.scopedContext(p,
									extractSequenceKeyScopes(
											sequence.getKeyScope(),
											run.getKeyScope(), pp.getKeyScope())),
									pp.getId(), pp.getOnRedirects());
							p.setModule(module);
							module.addOnProcessor(mp.getId(), p);
						}
					}
				}
			}
		}

		public void logLocationTo(PrintStream out) {
			out.println("-- module [" + run.getModule() + "] using ["
					+ module.getClass().getName() + "]");
		}

		public MSequence getSequence() {
			return sequence;
		}

		public MStep getStep() {
			return step;
		}

		/**
		 * The step is looked up from the run index, so crossing into the next step needs no
		 * special case; after the last run this returns null, which ends the main loop through
		 * NEXT.
		 */
		public Location next() throws NoSuchModuleException,
				InstantiationException, NoSuchProcessorException {
			return sequence.getIndexedRun(index + 1) == null ? null
					: new Location(sequence, sequence
							.getStepForIndexedRun(index + 1), index + 1);
		}

		public Module getModule() {
			return module;
		}

		/**
		 * Hash and equals use only the enclosing machine and the sequence id, so two Locations at
		 * different runs of one sequence compare equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((sequence.getId() == null) ? 0 : sequence.getId()
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Location other = (Location) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (sequence == null) {
				if (other.sequence != null)
					return false;
			} else if (!sequence.getId().equals(other.sequence.getId()))
				return false;
			return true;
		}

		private SequenceMachineImpl getOuterType() {
			return SequenceMachineImpl.this;
		}

	}

	// Null for root and isolated machines; set only for machines created by branchTo.
	private SequenceMachineImpl parent;
	private String branchID;
	// Position of the current step within currentStepNames, recomputed by updateSteps.
	private int currentStepIndex;
	private String[] currentStepNames;
	// Locations visited by this machine, oldest first; BACK pops from it, and key scopes and step
	// names are rebuilt from it on each pass of the loop.
	private Stack<Location> locationsStack;
	// Extension elements that passed their filter, keyed by id; branch machines share the parent's
	// maps instead of loading their own.
	private Map<String, IConfigurationElement> availableProcessors;
	private Map<String, IConfigurationElement> availableModules;
	private IScopedContextProvider containerScopedContext;
	// Set by cleanupSequences on ancestor machines and checked after each module run.
	private boolean sequenceStopped;

    // Set only by newIsolatedChildMachine; when present it wins over every other way of choosing
    // the primary sequence.
    private String overridePrimarySequence;

	// Properties the extension filters are matched against; built in run.
	private Hashtable<String, String> filterDictionary;

	public SequenceMachineImpl() {
		this.parent = null;
	}

	private SequenceMachineImpl(SequenceMachineImpl parent, String branchID) {
		this.parent = parent;
		this.branchID = branchID;
	}

	public ISequenceMachine getParent() {
		return parent;
	}

	public int getCurrentStep() {
		return currentStepIndex;
	}

	public String[] getStepNames() {
		return currentStepNames;
	}

	// Any exception during setup or the run is logged and turned into a break result, and the
	// container is cleaned up in every case, also when runSequence returns normally.
	public SequenceResult run(IBaseContextProvider context, IContainer container) {
		try {
			this.context = context;
			this.scopedContext = context.scopedContext(this, new String[] { });
			this.containerScopedContext = context.scopedContext(container,
					new String[] { });
			IInstallerInstanceContext installerCtx = scopedContext
					.getContext(IInstallerInstanceContext.class);

			filterDictionary = new Hashtable<String, String>();
			filterDictionary.put("osgi.os", Platform.getOS());
			filterDictionary.put("osgi.arch", Platform.getOSArch());
			filterDictionary.put("container.mode", container.getMode());
			// The blueprint source is blueprint when the profile's blueprint came from the
			// catalog, and installer otherwise or when there is no profile; a profile without a
			// blueprint leaves the key unset.
			if(installerCtx.getInstallerInstance().getProfile() != null){
				MInstallBlueprint mblueprint = installerCtx.getInstallerInstance().getProfile().getBlueprint() ;
				if(mblueprint != null){
					filterDictionary.put("blueprint.src", mblueprint.hasBlueprintFromCatalog() ? "blueprint" : "installer");					
				}
			}else{
				filterDictionary.put("blueprint.src", "installer");
			}

			// Must happen before the sequence starts, since every Location looks up its module and
			// processors in the maps filled here.
			loadMappingsFromExtensionRegistry(filterDictionary);

			MInstallerInstance installerInstance = installerCtx
					.getInstallerInstance();

			String primarySequence;
			if (overridePrimarySequence != null) {
				primarySequence = overridePrimarySequence;
			} else {
				primarySequence = installerInstance.getPrimarySequence();
				// override the primary sequence if we are unattended and have
				// an
				// unattended section
				if (container.isUnattended()
						&& installerInstance.getUnattended() != null) {
					primarySequence = installerInstance.getUnattended()
							.getPrimarySequence();
				}

                // When the helper reports an uninstall override for this instance, the sequence it
                // returns replaces both the regular and the unattended choice.
                if (UninstallOverrideSequenceHelper.isOverrideUninstall(UninstallOverrideSequenceHelper.getOverridedPrimarySequence(), installerInstance)) {
                    primarySequence = UninstallOverrideSequenceHelper.handleUnattended(container, installerInstance, UninstallOverrideSequenceHelper.getOverridedPrimarySequence());
                }
			}

			// setup sequence level key scopes
			MSequence sequence = installerInstance
					.getSequenceByID(primarySequence);
			// A primary sequence with its own key scope narrows both the machine's and the
			// container's scoped contexts to it before the container is prepared.
			if (sequence != null && sequence.getKeyScope() != null) {
				String[] sequenceScopes = new String[] { sequence
						.getKeyScope() };
				((IScopeKeysOverrideable) scopedContext)
						.setKeyScopes(sequenceScopes);
				((IScopeKeysOverrideable) containerScopedContext)
						.setKeyScopes(sequenceScopes);
			}

			container.prepareContainer(containerScopedContext);

			return runSequence(container, installerInstance, primarySequence);
		} catch (Exception e) {
			InstallLog.sequence().log(Level.SEVERE, e.getMessage(), e);
		} finally {
			container.cleanup();
		}
		return SequenceResult.createBreak();
	}
	
	/**
	 * Special handling when sequences are involved. 
	 * Branch runs don't determine primary sequence but rely on one to be provided
	 */
	private SequenceResult runBranch(IScopedContextProvider context,
			IContainer container, String sequence){
		this.context = context;
		this.scopedContext = context.scopedContext(this, new String[] {});
		this.containerScopedContext = context.scopedContext(container,
				new String[] {});
		IInstallerInstanceContext installerCtx = scopedContext
				.getContext(IInstallerInstanceContext.class);
		MInstallerInstance installerInstance = installerCtx
				.getInstallerInstance();
		// Module and processor maps are not loaded here: branchTo copies them from the parent, and
		// BranchRunner prepares the container beforehand.
		return runSequence(container, installerInstance, sequence);
	}

	protected SequenceResult runSequence(IContainer container,
			MInstallerInstance installerInstance, String sequence) {
		try {
			MSequence primarySequence = installerInstance
					.getSequenceByID(sequence);
			// A fresh stack per call, starting at the first run of the first step; a missing
			// sequence or one without steps raises an exception here that the catch below turns
			// into a break.
			locationsStack = new Stack<Location>();
			Location location = new Location(primarySequence, primarySequence
					.getSteps().get(0), 0);

			Module.RunDirection runDirection = Module.RunDirection.FORWARD;
			while (location != null) {
				// The location is pushed before anything reads the stack, so updateSteps and the
				// key scopes include it; a location reached by going back is pushed again here.
				locationsStack.add(location);
				updateSteps();
				// Before the module runs, the container receives the key scopes of the whole
				// stack, the module and the refreshed step list.
				Module module = location.getModule();
				((IDynamicKeyScopes) containerScopedContext)
						.setKeyScopes(extractSequenceKeyScopes());
				container.setModule(module);
				container.updateSteps();
				InstallLog.sequence().log(
						Level.INFO,
						"Running module [{0}] from sequence [{1}]",
						new Object[] { module.getModuleID(),
								location.sequence.getId() });
				SequenceResult result = module.run(runDirection);
				if (result == null) {
					// a null result ends the sequence
					return SequenceResult.createBreak();
				}
				if (sequenceStopped) {
					// a stopped machine parks this thread for good
					while (true)
						Thread.sleep(1000);
				}
				switch (result.getType()) {
				case JUMP:
					ISequenceIdentifier id = result.getSequenceIdentifier();
					// Identity comparison: only the shared RETURN_TO_PARENT constant ends this
					// machine and hands the result back to the machine that branched.
					if (ISequenceIdentifier.RETURN_TO_PARENT == id) {
						InstallLog
								.sequence()
								.log(
										Level.INFO,
										"Skipping remaining modules in sequence; received return to parent",
										id);
						return result;
					}
					String jumpSequence = id.getSequence();
					InstallLog
							.sequence()
							.log(
									Level.INFO,
									"Skipping remaining modules in sequence; received jump to {0}",
									id);
					// The stack is kept across a jump, so going back from the first run of the new
					// sequence returns into the sequence that jumped; an empty first step ends the
					// loop with a break.
					MSequence seq = installerInstance
							.getSequenceByID(jumpSequence);
					MStep step = seq.getSteps().get(0);
					if (step.getRuns().isEmpty()) {
						location = null;
						InstallLog.sequence().log(
								Level.INFO,
								"End of sequence encountered; no steps found for {0}",
								seq.getId());
					} else {
						location = new Location(seq, step, 0);
					}
					runDirection = Module.RunDirection.FORWARD;
					break;
				case BACK:
					// The first pop removes the current location that the loop pushed; if nothing
					// remains, the result goes back to the caller, such as a parent machine
					// through branchTo.
					location = locationsStack.pop();
					if (locationsStack.isEmpty())
						return result;
					// With extra data, locations are popped until one whose run id equals it, and
					// that run is pushed again and run forward. Example: stack A, B, C with C
					// current and extra data equal to A's run id pops C, B and A, then reruns A.
					// If no run matches, the result is returned once the stack is empty.
					if (result.getExtraData() != null) {
						// loop back until we hit the location we want
						while (!result.getExtraData().equals(
								location.run.getId())) {
							if (locationsStack.isEmpty())
								return result;
							location = locationsStack.pop();
						}
						runDirection = Module.RunDirection.FORWARD;
						InstallLog.sequence().log(
								Level.INFO,
								"Module [{0}] finished; "
										+ "requested to jump back to [{1}]",
								new Object[] { module.getModuleID(),
										location.module.getModuleID() });
					} else {
						// Without extra data, a second pop yields the previous location, which
						// runs backward with its existing module instance. Example: stack A, B, C
						// shrinks to A, then B is pushed again and run backward.
						location = locationsStack.pop();
						InstallLog.sequence().log(
								Level.INFO,
								"Module [{0}] finished; "
										+ "requested to go to previous module",
								module.getModuleID());
						runDirection = Module.RunDirection.BACKWARD;
					}
					break;
				case NEXT:
					// After the last run of the sequence next returns null, and the loop ends with
					// a break.
					location = location.next();
					runDirection = Module.RunDirection.FORWARD;
					if (location != null) {
						InstallLog.sequence().log(Level.INFO,
								"Module [{0}] finished; "
										+ "proceeding to next module",
								module.getModuleID());
					} else {
						InstallLog.sequence().log(Level.INFO,
								"Module [{0}] finished; "
										+ "end of sequence encountered",
								module.getModuleID());
					}
					break;
				}

			}
			return SequenceResult.createBreak();
		} catch (SequenceTerminated e) {
			// A SequenceTerminated thrown by branchTo for a breaking branch ends this machine with
			// a break as well.
			return SequenceResult.createBreak();
		} catch (Exception e) {
			InstallLog.sequence().log(Level.SEVERE, e.getMessage(), e);
			return SequenceResult.createBreak();
		}
	}

	// Builds key scopes most specific first: the parent's chain, then each stacked location's
	// sequence scope, then the extra keys; null keys are dropped and a repeated key moves to its
	// latest position. Example: parent gives p2, p1, stacked sequences s1, s1, s2 and extra r give
	// p1, p2, s1, s2, r, reversed to r, s2, s1, p2, p1; extra p1 instead yields p1, s2, s1, p2.
	private String[] extractSequenceKeyScopes(String... extraKeys) {
		Set<String> scopesSet = new HashSet<String>();
		List<String> scopesList = new ArrayList<String>();
		if (parent != null) {
			List<String> parentScopesList = new ArrayList<String>(Arrays
					.asList(parent.extractSequenceKeyScopes()));
			// The parent returns most specific first, so it is flipped back to oldest first to
			// match the order built here before the final reverse.
			Collections.reverse(parentScopesList);
			scopesList.addAll(parentScopesList);
			scopesSet.addAll(parentScopesList);
		}
		for (Location l : locationsStack) {
			String keyScope = l.getSequence().getKeyScope();
			processKey(scopesSet, scopesList, keyScope);
		}
		for (String key : extraKeys) {
			processKey(scopesSet, scopesList, key);
		}
		Collections.reverse(scopesList);
		return scopesList.toArray(new String[scopesList.size()]);
	}

	// The set only speeds up the duplicate check; the list keeps the order.
	private void processKey(Set<String> scopesSet, List<String> scopesList,
			String key) {
		if (key == null)
			return;
		if (scopesSet.contains(key)) {
			scopesList.remove(key);
		} else {
			scopesSet.add(key);
		}
		scopesList.add(key);
	}

	// Consecutive locations of the same step, or of steps with equal resolved names, count once,
	// and the current index is the last counted step. The steps after the last location's step in
	// its sequence are appended as upcoming. Example: stacked steps S1, S1, S2 in a sequence S1 to
	// S4 give names S1, S2, S3, S4 and index 1. The stack must hold at least one location.
	private void updateSteps() {
		List<MStep> executingSteps = new ArrayList<MStep>();
		MStep previousStep = null;
		MSequence previousStepSequence = null;
		for (Location l : locationsStack) {
			if (l.getStep() != previousStep) {
				if (previousStep == null
						|| !resolveName(previousStep.getName()).equals(
								resolveName(l.getStep().getName()))) {
					executingSteps.add(l.getStep());
				}
				previousStep = l.getStep();
				previousStepSequence = l.getSequence();
			}
		}
		this.currentStepIndex = executingSteps.size() - 1;
		boolean lookAhead = false;
		for (MStep remainingCandidate : previousStepSequence.getSteps()) {
			if (remainingCandidate == previousStep) {
				lookAhead = true;
				continue;
			}
			if (lookAhead)
				executingSteps.add(remainingCandidate);
		}
		currentStepNames = extractStepNames(executingSteps).toArray(
				new String[executingSteps.size()]);
	}

	// Each call creates a new instance from the class attribute; an id that is unknown or was
	// dropped by its filter raises NoSuchProcessorException, and any creation failure is wrapped
	// in an InstantiationException carrying the id and the cause.
	@SuppressWarnings("unchecked")
	private <E extends Processor> E getProcesor(MProcessor mProcessor)
			throws InstantiationException, NoSuchProcessorException {
		Processor result = null;
		IConfigurationElement element = availableProcessors.get(mProcessor
				.getId());
		if (element == null)
			throw new NoSuchProcessorException(mProcessor.getId());
		try {
			result = (Processor) element.createExecutableExtension("class");
		} catch (Exception e) {
			InstantiationException ex = new InstantiationException(mProcessor
					.getId());
			ex.initCause(e);
			throw ex;
		}
		return (E) result;
	}

	// Same lookup as for processors, keyed by the run's module id in the module map.
	@SuppressWarnings ( "unchecked" )
	private <E extends Module> E findModuleToRun(MRun run)
			throws NoSuchModuleException, InstantiationException {
		Module result = null;
		IConfigurationElement element = availableModules
				.get(run.getModule());
		if (element == null)
			throw new NoSuchModuleException(run.getModule());
		try {
			result = (Module) element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (Exception e) {
			InstantiationException ex = new InstantiationException(run
					.getModule());
			ex.initCause(e);
			throw ex;
		}
		return (E)result;
	}

	private List<String> extractStepNames(List<MStep> executingSteps) {
		List<String> result = new ArrayList<String>();
		for (MStep step : executingSteps) {
			result.add(resolveName(step.getName()));
		}
		return result;
	}

	// Step names are text keys resolved through the configuration context; updateSteps compares
	// and the logs print these resolved values.
	private String resolveName(String name) {
		IConfigurationContext cfgContext = scopedContext
				.getContext(IConfigurationContext.class);
		return cfgContext.get(TextKey.resolve(name));
	}
	
	// Elements without a filter attribute are taken; others only when their filter matches. An
	// element whose filter cannot be evaluated is logged as a warning and skipped, and for
	// duplicate ids the one read last wins.
	private void loadMappingsFromExtensionRegistry(
			Dictionary<String, String> filterDictionary) {
		availableModules = new HashMap<String, IConfigurationElement>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.privavik.pulse.installer.common.module")) {
			try {
				String filter = element.getAttribute("filter");
				if (filter == null
						|| matchesFilter(filterDictionary, filter)) {
					availableModules.put(element.getAttribute("id"),
							element);
				}
			} catch (Exception e) {
				InstallLog
						.sequence()
						.log(
								Level.WARNING,
								"Unable to find "
										+ element.getAttribute("class")
										+ " from "
										+ element.getContributor()
												.getName(), e);
			}
		}

		availableProcessors = new HashMap<String, IConfigurationElement>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.privavik.pulse.installer.common.processor")) {
			try {
				String filter = element.getAttribute("filter");
				if (filter == null
						|| matchesFilter(filterDictionary, filter)) {
					availableProcessors.put(element.getAttribute("id"),
							element);
				}
			} catch (Exception e) {
				InstallLog
						.sequence()
						.log(
								Level.WARNING,
								"Unable to find "
										+ element.getAttribute("class")
										+ " from "
										+ element.getContributor()
												.getName(), e);
			}
		}
	}
	
	// The activator turns the string into a filter, which is tested against the dictionary built
	// in run.
	private boolean matchesFilter(Dictionary<String, String> filterDictionary,
			String filterStr) {
		return Activator.getDefault().createFilter(filterStr).match(filterDictionary);
	}
	
	// True when at most one location is on this machine's stack, so a branch's first module counts
	// as first even though its parent has history.
	public boolean isFirstStep() {
		if (locationsStack.size() <= 1) {
			return true;
		}
		return false;
	}
	
	// The child shares this machine's module and processor maps, gets a branch container, and gets
	// a context from the branch's provider scoped with this machine's current key scopes. A BREAK
	// from the branch is rethrown as SequenceTerminated, so this machine's loop also ends with a
	// break; other results go back to the caller, including null if the runner set none.
	public SequenceResult branchTo(IBranch branch, String sequence) {
		SequenceMachineImpl machine = new SequenceMachineImpl(this,
				getBranchID(branch));
		machine.availableModules = availableModules;
		machine.availableProcessors = availableProcessors;
		IContainer container = context.getContainer(
				IContainer.class).startBranch();
		IScopedContextProvider scopedContextProvider = branch
				.getContextProvider().branchContext(branch,
						container,
						machine).scopedContext(
						container,
						extractSequenceKeyScopes());

		
		BranchRunner branchRunner = new BranchRunner(sequence,
				scopedContextProvider,
				machine,
				container);
		container.runInContainer(branchRunner);
		SequenceResult result = branchRunner.getResult();
		if (result != null
				&& result.getType() == SequenceResult.SequenceResultType.BREAK) {
			throw new SequenceTerminated();
		}
		return result;
	}

	// The branch class must carry the BranchID annotation; its value appears only in the stack
	// logs.
	private String getBranchID(IBranch branch) {
		BranchID id = branch.getClass().getAnnotation(BranchID.class);
		return id.value();
	}

	public void logSequenceStackTo(PrintStream out) {
		logSequenceStackTo(out, true);
	}

	// Ancestors print first, each followed by the branch id of the machine below; only the
	// innermost call dumps the context data. Steps are grouped by raw name, but the printed names
	// are resolved.
	private void logSequenceStackTo(PrintStream out, boolean isLastBranch) {
		if (parent != null) {
			parent.logSequenceStackTo(out, false);
			out.println("++ branched into [" + branchID + "]");
		}
		String stepName = null;
		for (Location l : locationsStack) {
			if (stepName == null
					|| !l.getStep().getName().equals(stepName)) {
				out.println("== step ["
						+ resolveName(l.getStep().getName())
						+ "] started");
				stepName = l.getStep().getName();
			}
			l.logLocationTo(out);
		}
		if (isLastBranch) {
			out.println();
			out.println("** context data structures");
			context.logDataTo(out);
		}
	}

	/**
	 * Cleanup only the root sequences.
	 */
	public void cleanupRootSequences() {
		// This machine keeps running; only its ancestors are stopped, from the root down. Example:
		// with root R, branch B and its branch C, calling this on C cleans up R, then B, and C
		// continues.
		if (parent != null)
			parent.cleanupSequences();
	}

	// After the ancestors, this machine's container drops its processors, and the flag makes its
	// run loop park once the module now running returns.
	private void cleanupSequences() {
		// clean up the ancestors first
		cleanupRootSequences();
		IContainer container = containerScopedContext
				.getContainer(IContainer.class);
		container.cleanupProcessors();
		sequenceStopped = true;
	}
	
	// The child has no parent, so it inherits no key scopes; its own run loads the registry maps
	// again and uses primarySequence in place of the instance's, unattended or uninstall choice.
	public ISequenceMachine newIsolatedChildMachine(String primarySequence) {
		SequenceMachineImpl child = new SequenceMachineImpl();
		child.overridePrimarySequence = primarySequence;
		return child;
	}
	
	// Carries the branch run into the container's runInContainer and keeps the result for branchTo
	// to read afterwards.
	private final class BranchRunner implements Runnable {
		private final String sequence;
		private final IScopedContextProvider scopedContextProvider;
		private final SequenceMachineImpl machine;
		private final IContainer container;
		private SequenceResult result;

		private BranchRunner(
				String sequence,
				IScopedContextProvider scopedContextProvider,
				SequenceMachineImpl machine,
				IContainer container) {
			this.sequence = sequence;
			this.scopedContextProvider = scopedContextProvider;
			this.machine = machine;
			this.container = container;
		}

		/**
		 * The container is prepared before the branch runs and cleaned up afterwards, even when
		 * the run throws, unless the branch ended in a break.
		 */
		public void run() {
			boolean cleanup = true;
			try {
				container.prepareContainer(scopedContextProvider);
				result = machine.runBranch(scopedContextProvider, container, sequence);
				if (result.getType() == SequenceResult.SequenceResultType.BREAK) {
					// a breaking branch leaves its container as it is
					cleanup = false;
				}
			} finally {
				if (cleanup) {
					container.cleanup();
				}
			}
		}

		public SequenceResult getResult() {
			return result;
		}
	}

	// Returns the same table that run filled, or null before run has been called.
	public Dictionary<String, String> getFilterDictionary() {
		return filterDictionary;
	}
}
