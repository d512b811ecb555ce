/*
 * Builds the installer defaults from the meta bundle in the running platform, which the factory
 * chooses when the development property is set. Both default XML files are located as bundle
 * entries, converted to file URLs and parsed from disk. A bundle-backed provider is then created
 * and given to each parsed configuration. Secondary sequences are parsed the same way on request,
 * and failures become CoreExceptions with an error status.
 */
package com.privavik.pulse.installer.validation.defaults;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.parser.IModelParser;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.File;
import java.net.URL;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class InstallerDefaultsFromRuntimeBundle extends InstallerDefaultsServices {

    private static String BUNDLE = "com.privavik.pulse.installer.meta"; //$NON-NLS-1$
    private Bundle bundle;

    public InstallerDefaultsFromRuntimeBundle() throws Exception {
        // If no bundle has this symbolic name this is null. The entry lookups below then throw
        // inside their try blocks and surface as CoreException.
        bundle = Platform.getBundle(BUNDLE);
        IModelParser parser = ValidatedModelMarshaller.getInstance();

        // Load sequences.xml
        try {
            // FileLocator.toFileURL yields a file: URL, extracting the entry to a local cache if
            // the bundle is packed, so url.getFile() can be opened as a plain File.
            URL url = FileLocator.toFileURL(bundle
                    .getEntry(InstallerDefaultsServices.SEQUENCES_LOCATION));
            sequencesMeta = parser.unmarshalInclude(new File(url.getFile()));

        } catch (Exception e1) {
            // it's broken!
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.privavik.pulse.installer.validation",
                    "Could not load default sequences", e1));
        }

        // Load configuration.xml
        try {
            URL url = FileLocator
                    .toFileURL(bundle
                            .getEntry(InstallerDefaultsServices.CONFIGURATION_LOCATION));
            configurationMeta = parser
                    .unmarshalInclude(new File(url.getFile()));
        } catch (Exception e1) {
            // it's broken!
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.privavik.pulse.installer.validation",
                    "Could not load default configuration", e1));
        }

        // initialize external labels/messages/defaults provider
        provider = new DefaultsFromBundleKeyedValueProvider(bundle);
        SortedSet<MConfiguration> cfgSet = configurationMeta.getConfiguration();
        if (cfgSet != null) {
            for (MConfiguration config : cfgSet) {
                config.init(provider);
            }
        }
    }

    @Override
    public IInstallerMeta getSecondarySequencesMeta(String name)
            throws CoreException {
        IModelParser parser = ValidatedModelMarshaller.getInstance();
        try {
            // For example, the name "extra.xml" resolves to the bundle entry meta/extra.xml.
            URL url = FileLocator.toFileURL(bundle.getEntry("meta/" + name));
            return parser.unmarshalInclude(new File(url.getFile()));
        } catch (Exception e1) {
            throw new CoreException(
                    new Status(
                            IStatus.ERROR,
                            "com.privavik.pulse.installer.validation",
                            "Could not load sequences: " + name
                                    + "; confirm your XML corresponds to the available version of OneInstall",
                            e1));
        }
    }
}
