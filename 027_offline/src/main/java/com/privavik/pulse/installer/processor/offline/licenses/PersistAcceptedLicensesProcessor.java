/*
 * Writes the licenses accepted during installation into licenses.properties in the configuration
 * directory and records them against the current user's id. run reads the accepted set from the
 * license storage context and calls persistAcceptedLicenses only when the set is non-empty. That
 * method creates the file if needed, converts each License into a LicenseBinding and passes the
 * bindings to InstallerLicenseLibrary. Errors raised while writing are logged as warnings, and the
 * sequence still moves on to the next step.
 */
package com.privavik.pulse.installer.processor.offline.licenses;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.ILicenseStorageContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.license.InstallerLicenseLibrary;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.license.LicenseBinding;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Get the accepted licenses from the context and put them into the licenses file.
 */
@ContextConsumer
(
    {ILicenseStorageContext.class,ICommonDirectoriesContext.class,IUserContext.class}
)
public class PersistAcceptedLicensesProcessor extends Processor {
    // Name of the licenses file.
    private static final String LICENSES_PROPERTIES = "licenses.properties";

    public PersistAcceptedLicensesProcessor() {
        super();
    }

    // A fixed estimate of two work units for the progress monitor.
    public int getTotalWork() {
        return 2;
    }

    // With no accepted licenses, nothing is written and no file is created.
    public SequenceResult run(IProgressMonitor monitor) {
        // Write licenses only if some license was accepted.
        if (getAcceptedLicenses() != null && !getAcceptedLicenses().isEmpty()) {
            persistAcceptedLicenses(monitor);
        }
        
        // Returns next even when writing failed, because persistAcceptedLicenses catches its
        // exceptions.
        return SequenceResult.createNext();
    }
    
    private Set <License> getAcceptedLicenses () {
        return getContextProvider().getContext(ILicenseStorageContext.class).getAcceptedLicenses();
    }

    public void persistAcceptedLicenses (IProgressMonitor monitor) {
        // Get licenses file.
        File licensesFile = getLicensesFile ();
        
        // Get licenses library.
        try {
            // Create file.
            if (!licensesFile.exists()) {
                // An existing file is left as it is and is not recreated here.
                licensesFile.createNewFile();
            }
            
            // Add acceptance.
            InstallerLicenseLibrary lib = new InstallerLicenseLibrary (licensesFile);
            // The accepted set is fetched from the context again here, so it reflects the context
            // at this moment, not the set that run checked.
            lib.acceptLicenses(getUserId(), getLicenseBindings(getAcceptedLicenses()), monitor);
        }
        catch (Exception ex) {
            // Failures in file creation, binding conversion or writing are only logged, and the
            // caller is not told.
            InstallLog.install().log(Level.WARNING, "Can not persist accepted licenses", ex);
        }
    }

    // If any license's p2 conversion throws, the whole batch is aborted.
    private Set <LicenseBinding> getLicenseBindings (Set <License> licenses) throws Exception {
        Set <LicenseBinding> bindings = new HashSet <LicenseBinding> ();
        
        for (License license : licenses) {
            LicenseBinding binding = new LicenseBinding (license.getP2License());
            bindings.add(binding);
        }
        
        return bindings;
    }

    // The file sits directly inside the configuration directory taken from the common directories
    // context.
    private File getLicensesFile() {
        File configurationDirectory = getContextProvider().getContext(ICommonDirectoriesContext.class).getConfigurationDirectory();
        return new File(configurationDirectory,LICENSES_PROPERTIES);
    }
    
    // The id under which the library records the acceptances.
    private int getUserId () {
        return getContextProvider().getContext(IUserContext.class).getUserID();
    }
}
