/*
 * Root model of an installer definition, holding configuration, sequences, targets, includes,
 * optional software, display categories, available profiles and several settings objects. Its
 * central operation is mergeWith, which folds another IInstallerMeta into this one in place.
 * Configuration and sequences are taken from any source, while the remaining parts come only from
 * another MInstallerDefinition. mergeSequence builds a combined sequence when an incoming one
 * inherits from an existing one, and the lookups by id, name or locale serve both merging and
 * later readers. getUninstaller walks the install definition, preferring the external lineup over
 * the profile.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;

public class MInstallerDefinition implements IInstallerMeta {

	private SortedSet<MConfiguration> configuration;
	private MParameters parameters;
	private MBuildSettings buildSettings;
	private MRuntimeSettings runtimeSettings;
	private MInstallDefinition installDefinition;
	private List<MInclude> includes;
	private SortedSet<MInstallerTarget> targets;
	private SortedSet<MSequence> sequences;
	private SortedSet<MOptionalSoftware> optionalSoftware;
	private MIUDisplayCategories iuDisplayCategories;
	private MAvailableProfiles availableProfiles;
	
	public MInstallerDefinition() {
	}
	
	public SortedSet<MConfiguration> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(SortedSet<MConfiguration> configuration) {
		this.configuration = configuration;
	}
	
	public SortedSet<MInstallerTarget> getTargets() {
		return targets;
	}

	public void setTargets(SortedSet<MInstallerTarget> targets) {
		this.targets = targets;
	}

	public SortedSet<MSequence> getSequences() {
		return sequences;
	}
	
	public void setSequences(SortedSet<MSequence> sequences) {
		this.sequences = sequences;
	}

	public List<MInclude> getIncludes() {
		return includes;
	}
	
	public void setIncludes(List<MInclude> includes) {
		this.includes = includes;
	}

	public MParameters getParameters() {
		return parameters;
	}

	public void setParameters(MParameters parameters) {
		this.parameters = parameters;
	}
	
	public MBuildSettings getBuildSettings() {
		return buildSettings;
	}
	
	public void setBuildSettings(MBuildSettings buildSettings) {
		this.buildSettings = buildSettings;
	}
	
	public void setRuntimeSettings(MRuntimeSettings runtimeSettings) {
		this.runtimeSettings = runtimeSettings;
	}
  
	public MRuntimeSettings getRuntimeSettings() {
		return runtimeSettings;
  }
  
	public void setInstallDefinition(MInstallDefinition installDefinition) {
		this.installDefinition = installDefinition;
	}
	
	public MInstallDefinition getInstallDefinition() {
		return installDefinition;
	}

	public SortedSet<MOptionalSoftware> getOptionalSoftware() {
		return optionalSoftware;
	}

	public void setOptionalSoftware(SortedSet<MOptionalSoftware> optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
	}

	public MIUDisplayCategories getIuDisplayCategories() {
		return iuDisplayCategories;
	}
	
	public void setIuDisplayCategories(MIUDisplayCategories iuDisplayCategories) {
		this.iuDisplayCategories = iuDisplayCategories;
	}

	public MAvailableProfiles getAvailableProfiles() {
		return availableProfiles;
	}

	public void setAvailableProfiles(MAvailableProfiles availableProfiles) {
		this.availableProfiles = availableProfiles;
	}
	
	/**
	 * Where a field here is null, it takes meta's collection or object by reference rather than a
	 * copy, so later changes through either object show in both. Fields that meta leaves null
	 * never clear anything here.
	 */
	public void mergeWith(IInstallerMeta meta) {
		// merge with supplied configuration data
		if (configuration == null) {
			configuration = meta.getConfiguration();
		} else {
			if (meta.getConfiguration() != null) {
				// For each incoming configuration, the labelled continue skips the add once an
				// existing entry compares equal, so a match is merged into that entry and only
				// unmatched ones are appended. The add runs after the inner loop over this set has
				// finished, and the outer loop iterates only meta's set.
				configuration_merge: for (MConfiguration candidateConfig: meta.getConfiguration()) {
					for (MConfiguration config: configuration) {
						if (candidateConfig.compareTo(config) == 0) {
							config.mergeWith(candidateConfig);
							continue configuration_merge;
						}
					}
					// add new configuration
					configuration.add(candidateConfig);
				}
			}
		}
		
		// merge with supplied actions
		if (sequences == null) {
			sequences = meta.getSequences();
		} else {
			if (meta.getSequences() != null) {
				for (MSequence sequence : meta.getSequences()) {
					try {
						// An incoming sequence whose id already exists replaces the existing one.
						// The old sequence is removed first, then one of two is added: a sequence
						// built by mergeSequence from both, when the incoming one declares
						// inherits, or otherwise the incoming sequence itself.
						MSequence mainSequence = getSequenceByID(sequence
								.getId());
						// has sequence
						if (mainSequence != null) {
							// dump sequence
							sequences.remove(mainSequence);
							// merge sequence if requested
							if (sequence.hasInherits()) {
								sequences.add(mergeSequence(sequence,
										mainSequence));
								// Skips the plain add below, so the merged sequence is not
								// followed by the raw incoming one.
								continue;
							}
						}
						// just add
						sequences.add(sequence);
					} catch (IllegalArgumentException e) {
						// Rethrows failures from the lookup or the merge with the id of the
						// sequence being merged, keeping the original exception as the cause.
						throw new IllegalArgumentException(
								"Unable to merge sequence " + sequence.getId()
										+ ": " + e.getMessage(), e);
					}
				}
			}
		}

		// Only a full definition carries these parts, so an MInstallerInclude contributes nothing
		// from here on.
		if (meta instanceof MInstallerDefinition) {
			MInstallerDefinition mergeWith = (MInstallerDefinition)meta;
			if (includes == null) {
				includes = mergeWith.includes;
			} else {
				if (mergeWith.includes != null) {
					// Includes are appended as a list, so duplicates from both sides are kept,
					// with this definition's entries first and then meta's.
					includes.addAll(mergeWith.includes);
				}
			}
			if (targets == null) {
				targets = mergeWith.targets;
			} else {
				if (mergeWith.targets != null) {
					// Targets are matched by name rather than by the set's ordering. Any existing
					// target with the same name is removed, iterating over a copy so the removal
					// does not disturb the loop, and then the incoming target is added, so meta's
					// version wins.
					for (MInstallerTarget candidateTarget : mergeWith.targets) {
						HashSet<MInstallerTarget> targetsClone = new HashSet<MInstallerTarget>(targets);
						for (MInstallerTarget currentTarget : targetsClone) {
							if (candidateTarget.getName().equals(currentTarget.getName())) {
								targets.remove(currentTarget);
							}
						}
						targets.add(candidateTarget);
					}
				}
			}
			if (optionalSoftware == null) {
			    optionalSoftware = mergeWith.getOptionalSoftware();
			} else {
				if (mergeWith.getOptionalSoftware() != null) {
					// Added set-wise, so an entry the set already considers equal is not replaced
					// and this definition's version stays.
					optionalSoftware.addAll(mergeWith.getOptionalSoftware());
				}
			}
			if (iuDisplayCategories == null) {
			    iuDisplayCategories = mergeWith.getIuDisplayCategories();
			} else {
				if (mergeWith.getIuDisplayCategories() != null) {
					// Categories and profiles delegate to their own mergeWith when both sides have
					// them.
					iuDisplayCategories.mergeWith(mergeWith.getIuDisplayCategories());
				}
			}
			if (availableProfiles == null) {
			    availableProfiles = mergeWith.getAvailableProfiles();
			} else {
				if (mergeWith.getAvailableProfiles() != null) {
					availableProfiles.mergeWith(mergeWith.getAvailableProfiles());
				}
			}
		}
		// these are taken only from a full installer definition, not from an
		// include; parameters are merged when both exist, the rest are copied
		// only if not yet set
		if (meta instanceof MInstallerDefinition && buildSettings == null) {
			buildSettings = ((MInstallerDefinition) meta).getBuildSettings();
		}
	
 		if (meta instanceof MInstallerDefinition && parameters == null) {
 			parameters = ((MInstallerDefinition) meta).getParameters();
		} else if (meta instanceof MInstallerDefinition && 
				((MInstallerDefinition) meta).getParameters() != null && 
				parameters != null) {
 			parameters.mergeWith(((MInstallerDefinition) meta)
					.getParameters());
 		}
		
		if (meta instanceof MInstallerDefinition && runtimeSettings == null) {
			runtimeSettings = ((MInstallerDefinition) meta)
					.getRuntimeSettings();
		}
		
		if (meta instanceof MInstallerDefinition && installDefinition == null) {
			installDefinition = ((MInstallerDefinition) meta)
					.getInstallDefinition();
		}

	}

	/**
	 * Merges a sequence whose steps or runs inherit from the main sequence
	 * of the same id.
	 */
	protected MSequence mergeSequence(MSequence currentSequence, MSequence mainSequence) {
		// main and current should have the same id
		MSequence mergedSequence = new MSequence();
		// The merged sequence takes its id and key scope from the incoming sequence. Its steps
		// follow the incoming sequence's order, and main steps are pulled in only where an
		// incoming step references them.
		mergedSequence.setId(currentSequence.getId());
		mergedSequence.setKeyScope(currentSequence.getKeyScope());
		List<MStep> mergedSteps = new ArrayList<MStep>();
		mergedSequence.setSteps(mergedSteps);
		for (MStep currentStep : currentSequence.getSteps()) {
			// An inherited step looks up the main step by its own id. With deltas, the result of
			// applyModificationsTo is used; without them, the main step object itself ends up
			// shared by both sequences.
			if (currentStep instanceof MStepInherited) {
				// requested that we use the main step as is but possibly
				// with modifications
				MStep mainStep = mainSequence.getStepByID(currentStep.getId());
				if (mainStep != null) {
					// modify if requested
					MStepInherited inheritedStep = (MStepInherited) currentStep;
					if (inheritedStep.hasDeltas()) {
						mergedSteps.add(inheritedStep.applyModificationsTo(mainStep));
					} else {
						mergedSteps.add(mainStep);
					}
				} else {
					// no main step is there, simply use the current step
					mergedSteps.add(currentStep);
				}
			} else {
				if (currentStep.hasInherits()) {
					// we just need to individually check the step's runs
					MStep mergedStep = new MStep();
					mergedStep.setId(currentStep.getId());
					mergedStep.setName(currentStep.getName());
					List<MRun> mergedRuns = new ArrayList<MRun>();
					mergedStep.setRuns(mergedRuns);
					for (MRun currentRun : currentStep.getRuns()) {
						if (currentRun instanceof MRunInherited) {
							// requested that we use the main run as is but possibly
							// with modifications
							MRunInherited inheritedRun = (MRunInherited) currentRun;
							// An inherited run names both a step id and a run id, so it can pull a
							// run from any step of the main sequence, not only from the step with
							// the same id.
							MRun mainRun = mainSequence.getRunByID(
									inheritedRun.getStepId(), inheritedRun.getRunId());
							if (mainRun == null) {
								// the run referenced does not exist, use whatever is
								// specified
								mergedRuns.add(currentRun);
							} else {
								if (inheritedRun.hasModifications()) {
									mergedRuns.add(inheritedRun.applyModificationsTo(mainRun));
								} else {
									mergedRuns.add(mainRun);
								}
							}
						} else {
							// just use as is
							mergedRuns.add(currentRun);
						}
					}
					mergedSteps.add(mergedStep);
				} else {
					// nothing to merge
					mergedSteps.add(currentStep);
				}
			}
		}
		return mergedSequence;
	}
	
	/**
	 * Linear scan returning the first sequence with an equal id, or null. mergeWith relies on the
	 * null result to choose between replacing and adding.
	 */
	public MSequence getSequenceByID(String id) {
		if (sequences == null) {
			return null;
		}
		for (MSequence sequence : sequences) {
			if (sequence.getId().equals(id)) {
				return sequence;
			}
		}
		return null;
	}

	/**
	 * Returns the first locale configuration whose locale string equals the argument, skipping
	 * entries that have no locale string. The result is null when nothing matches or no
	 * configuration is set. Iteration follows the sorted set's order, so when several entries
	 * match, the earliest wins.
	 */
	public MConfiguration getConfigurationByLocaleID(String locale) {
		if (configuration == null) {
			return null;
		}
		MConfiguration localeConfig = null;
		for (MConfiguration config : configuration) {
			if (config.isLocale()) {
				if (config.getLocaleString() != null && config.getLocaleString().equals(locale)) {
					localeConfig = config;
					break;
				}
			}
		}
		return localeConfig;
	}
	
	/**
	 * Returns the first configuration marked global in the set's order, or null when there is
	 * none.
	 */
	public MConfiguration getGlobalConfiguration() {
		if (configuration == null) {
			return null;
		}
		MConfiguration globalConfig = null;
		for (MConfiguration config : configuration) {
			if (config.isGlobal()) {
				globalConfig = config;
				break;
			}
		}
		return globalConfig;
	}

	/**
	 * Same first-match-or-null scan as the other lookups, keyed on the optional software id.
	 */
	public MOptionalSoftware getOptionalSoftwareByID(String id) {
		if (optionalSoftware == null) {
			return null;
		}
		MOptionalSoftware software = null;
		for (MOptionalSoftware candidate : optionalSoftware) {
			if (candidate.getId().equals(id)) {
				software = candidate;
				break;
			}
		}
		return software;
	}
	
	/**
	 * Matches by name, the same key mergeWith uses when it replaces targets.
	 */
	public MInstallerTarget getTargetByName(String name) {
		if (targets == null) {
			return null;
		}
		for (MInstallerTarget target: targets) {
			if (target.getName().equals(name)) {
				return target;
			}
		}
		return null;
	}

	public boolean hasUninstaller() {
		return (getUninstaller() != null) ? true : false;
	}
	
	/**
	 * If the external lineup is present, its uninstaller is returned even when that is null. The
	 * profile is consulted only when there is no lineup, and the result is null when there is no
	 * install definition.
	 */
	public MUninstaller getUninstaller() {
		if (getInstallDefinition() != null) {
			if (getInstallDefinition().getExternalLineup() != null) {
				return getInstallDefinition().getExternalLineup().getUninstaller();
			} else if (getInstallDefinition().getProfile() != null) {
				return getInstallDefinition().getProfile().getUninstaller();
			}
		}
		return null;
	}
}
