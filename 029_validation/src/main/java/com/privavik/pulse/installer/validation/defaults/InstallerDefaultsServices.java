/*
 * Base for the two sources of installer defaults. A static factory picks the runtime-bundle source
 * when the development system property is set and the on-disk source otherwise. Subclasses fill in
 * the two parsed meta models and the provider, and the getters read those.
 */
package com.privavik.pulse.installer.validation.defaults;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MSequence;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;

public abstract class InstallerDefaultsServices {

    protected static String SEQUENCES_LOCATION = "meta/sequences.xml"; //$NON-NLS-1$
    protected static String CONFIGURATION_LOCATION = "meta/configuration.xml"; //$NON-NLS-1$

    protected IInstallerMeta configurationMeta;
    protected IInstallerMeta sequencesMeta;
    protected IDefaultsKeyedValueProvider provider;

    protected InstallerDefaultsServices() {
    }

    public static InstallerDefaultsServices getDefaultsFor(File location)
            throws Exception {
        // The location argument is not used in development mode.
        if (inDevelopment()) {
            return new InstallerDefaultsFromRuntimeBundle();
        } else {
            return new InstallerDefaultsFromIU(location);
        }
    }

    private static boolean inDevelopment() {
        // Only the presence of the property matters, not its value.
        if (System.getProperty("oneinstall.dev.workspace") != null) {
            return true;
        }
        return false;
    }

    public MConfiguration getConfiguration() {
        if (configurationMeta == null || configurationMeta.getConfiguration() == null) {
            return null;
        }

        // Returns the first configuration marked global in the set's iteration order. The result
        // is null when none is global or when nothing was loaded.
        for (MConfiguration cfg : configurationMeta.getConfiguration()) {
            if (cfg.isGlobal()) {
                return cfg;
            }
        }
        return null;
    }

    public IInstallerMeta getConfigurationMeta() {
        return configurationMeta;
    }

    public Set<MSequence> getSequences() {
        // Gives null rather than an empty set when no sequences were loaded.
        if (sequencesMeta == null) {
            return null;
        }

        return sequencesMeta.getSequences();
    }

    public IInstallerMeta getSequencesMeta() {
        return sequencesMeta;
    }

    public abstract IInstallerMeta getSecondarySequencesMeta(String name)
            throws CoreException;

}
