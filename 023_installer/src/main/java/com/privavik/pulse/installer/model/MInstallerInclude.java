/*
 * The smaller IInstallerMeta implementation, carrying only configuration and sequences.
 * MInstallerDefinition.mergeWith takes these two parts from any IInstallerMeta and reads every
 * other part only from a full MInstallerDefinition, so merging an include never adds targets,
 * parameters or settings.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MInstallerInclude implements IInstallerMeta {
	private SortedSet<MConfiguration> configuration;
	private SortedSet<MSequence> sequences;
	
	public MInstallerInclude() {
	}
	
	public SortedSet<MSequence> getSequences() {
		return sequences;
	}
	
	public void setSequences(SortedSet<MSequence> sequences) {
		this.sequences = sequences;
	}

	public MSequence getSequenceByID(String id) {
		if (sequences == null) {
			return null;
		}
		// Returns the first sequence whose id equals the argument, or null when none matches or no
		// set has been assigned.
		for (MSequence sequence : sequences) {
			if (sequence.getId().equals(id)) {
				return sequence;
			}
		}
		return null;
	}

	public SortedSet<MConfiguration> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(SortedSet<MConfiguration> configuration) {
		this.configuration = configuration;
	}

}
