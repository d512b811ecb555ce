/*
 * Builds the installer defaults from an installed location on disk. The constructor creates a
 * file-backed provider, parses the default sequences and configuration XML through it, and then
 * hands the provider to each parsed configuration. Secondary sequence files are parsed on demand
 * from the same provider. Any read or parse failure is reported as a CoreException carrying an
 * error status and the original cause.
 */
package com.privavik.pulse.installer.validation.defaults;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.parser.IModelParser;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InstallerDefaultsFromIU extends InstallerDefaultsServices {

    public InstallerDefaultsFromIU(File baseLocation) throws Exception {
        // The provider is assigned first because both loads below and the configuration init all
        // read through it.
        provider = new DefaultsFromFileKeyedValueProvider(baseLocation);

        IModelParser parser = ValidatedModelMarshaller.getInstance();

        // Load sequences.xml
        {
            try {
                InputStream input = provider.getRawInputStream(SEQUENCES_LOCATION);
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(input,
                            "UTF-8"));
                    // The stream is decoded as UTF-8 whatever the platform's default encoding is.
                    sequencesMeta = parser.unmarshalInclude(reader);
                } finally {
                    // Closing in finally releases the stream even when parsing throws, and the
                    // exception still reaches the catch below.
                    input.close();
                }
            } catch (Exception e1) {
                // it's broken!
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.privavik.pulse.installer.validation",
                        "Could not load default sequences", e1));
            }
        }

        // Load configuration.xml
        {
            try {
                InputStream input = provider.getRawInputStream(CONFIGURATION_LOCATION);
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(input,
                            "UTF-8"));
                    configurationMeta = parser.unmarshalInclude(reader);
                } finally {
                    input.close();
                }
            } catch (Exception e1) {
                // it's broken!
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.privavik.pulse.installer.validation",
                        "Could not load default configuration", e1));
            }
        }

        // initialize external labels/messages/defaults provider
        SortedSet<MConfiguration> cfgSet = configurationMeta.getConfiguration();
        // Configurations are initialized only after both files have parsed. A null configuration
        // set is skipped, so nothing is initialized.
        if (cfgSet != null) {
            for (MConfiguration config : cfgSet) {
                config.init(provider);
            }
        }
    }

    @Override
    public IInstallerMeta getSecondarySequencesMeta(String name)
            throws CoreException {
        // Load secondary sequences XML
        {
            try {
                // The name is taken relative to the meta folder, so "extra.xml" is read from
                // meta/extra.xml inside the zip or directory.
                InputStream input = provider.getRawInputStream("meta/" + name);
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(input,
                            "UTF-8"));
                    IModelParser parser = ValidatedModelMarshaller.getInstance();
                    return parser.unmarshalInclude(reader);
                } finally {
                    input.close();
                }
            } catch (Exception e1) {
                // it's broken!
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.privavik.pulse.installer.validation",
                        "Could not load sequences: " + name
                                + "; confirm your XML corresponds to the available version of OneInstall", e1));
            }
        }
    }

}
