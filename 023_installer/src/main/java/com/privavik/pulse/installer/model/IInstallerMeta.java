/*
 * Read-only view of installer metadata: sorted configurations and sequences, plus lookup of one
 * sequence by its id.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

/**
 * Provides access to the installer's metadata/configuration.
 */
public interface IInstallerMeta {

    public SortedSet<MConfiguration> getConfiguration();

    public SortedSet<MSequence> getSequences();

    public MSequence getSequenceByID(String id);

}
