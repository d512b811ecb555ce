/*
 * Prepares an existing installation folder for repair. It checks that the folder and its p2
 * metadata directory exist, then starts the embedded p2 over that directory to read the package's
 * profile. From the profile it sets the target environment, collects the optional software IDs and
 * works out the launcher executable name. Once p2 is shut down again, it registers the p2
 * directory, the configuration entries, the executable, its .ini file and the Uninstaller
 * directory with the undo context, deleting the plain files among them. Finally it stores an undo
 * checkpoint in its own context.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Reads the install folder, undo and package metadata contexts, and fills in the selected
 * software, target environment and undo checkpoint contexts.
 */
@ContextConsumer({IDeliveryPackageInstallationFolderContext.class, IUndoInstallContext.class, IDeliveryPackageMetaContext.class})
@ContextProvider({ISelectedOptionalSoftwareContext.class, IProfileTargetEnvironmentContext.class, IDirectorySelectionUndoCheckpointContext.class})
public class DeliveryRepairArchiveFilesProcessor extends ProcessorWithFatalErrorHandling {
    // Name of the configuration child that is skipped: it is neither registered with undo nor
    // deleted.
    private static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse.client.delivery.install.meta";
    
    public DeliveryRepairArchiveFilesProcessor() {
    }
    
    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#describeError(IStatus, IUnexpectedErrorContext)
     */
    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        // Adds no error description of its own and returns false for every status.
        return false;
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#runWithErrorHandling(org.eclipse.core.runtime.IProgressMonitor)
     */
    @SuppressWarnings("nls")
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IUndoInstallContext undoInstall = getContextProvider().getContext(IUndoInstallContext.class);
        
        File installFolder = getContextProvider().getContext(IDeliveryPackageInstallationFolderContext.class).getFolder();
        // Fails fast before p2 is touched, because every later step resolves paths against this
        // folder.
        if (!installFolder.exists()) {
            throw new FileNotFoundException("Existing installation directory of [" + installFolder + "] does not appear to exist; unable to repair installation");
        }
        // The p2 metadata lives inside the installation, and p2 is initialized against this
        // directory, so it must be a directory and not just exist.
        File p2Directory = new File(installFolder, "p2");
        if (!p2Directory.isDirectory()) {
            throw new FileNotFoundException("Required metadata directory of [" + p2Directory + "/] does not appear to exist; unable to repair installation");
        }
        
        // get the metadata for the package
        BundledDeliveryPackage deliveryPackage = getContextProvider().getContext(IDeliveryPackageMetaContext.class).getPackage();
        
        // prepare the embedded P2 system
        String profileId = "com.privavik.delivery.package.profile." + deliveryPackage.getGUID();
        // The profile ID is built from the package GUID and must match the ID the profile was
        // stored under, or the lookup below finds nothing and the repair stops.
        P2Provider.initializeExternalP2(p2Directory, profileId);
        
        // query for the profile for minimal metadata
        String executableFile;
        // The finally block shuts p2 down even when the profile is missing or a query throws, so
        // the embedded p2 is never left running.
        try {
            IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
            IProfile profile = profileRegistry.getProfile(profileId);
            if (profile == null) {
                throw new FileNotFoundException("Unable to find minimum metadata for this installation; unable to repair installation (missing profile)");
            }
            
            // setup for re-generating the standard files
            // report preexisting data to undo for later merging on removal
            // determine the executable filename
            executableFile = P2LauncherServices.getDefault().getExecutableFilename(profile, new NullProgressMonitor());
            // Keeps only the first path segment, so a name such as "a/b/c" becomes "a" and the
            // whole top-level entry is handled later; a leading slash (index 0) leaves the name
            // unchanged.
            int slashIndex = executableFile.indexOf('/');
            if (slashIndex > 0) {
                executableFile = executableFile.substring(0, slashIndex);
            }
            
            // determine the target configuration
            IProfileTargetEnvironmentContext profileTargetEnv = getContextProvider().getContext(IProfileTargetEnvironmentContext.class);
            // Copies the profile's environments property straight into the shared context.
            profileTargetEnv.setTargetEnvironment(profile.getProperty(IProfile.PROP_ENVIRONMENTS));
            
            // set the appropriate features
            ISelectedOptionalSoftwareContext optionalSoftwareContext = getContextProvider().getContext(ISelectedOptionalSoftwareContext.class);
            // Selects the installable units whose type property is "component.lineup"; each one
            // contributes its component ID.
            Set<IInstallableUnit> features = profile.query(QueryUtil.createIUPropertyQuery("com.privavik.delivery.metadata.iu.type", "component.lineup"), new NullProgressMonitor()).toSet();
            // When no such units exist, the software context is left as it was rather than set to
            // an empty set.
            if (!features.isEmpty()) {
                // TreeSet keeps the IDs sorted and drops duplicates.
                Set<String> softwareIDs = new TreeSet<String>();
                for (IInstallableUnit lineup : features) {
                    softwareIDs.add(lineup.getProperty("com.privavik.delivery.component"));
                }
                optionalSoftwareContext.setSoftwareIDs(softwareIDs);
            }
        }
        finally {
            P2Provider.uninitialize();
        }
        
        // Registered only after p2 is shut down, so the directory is saved for restore while
        // nothing holds it open.
        undoInstall.addDirectoryToRestore(p2Directory, new NullProgressMonitor());
        
        // preparing for local removal
        File existingConfiguration = new File(installFolder, "configuration");
        // Plain files are saved and then deleted, while subdirectories are only registered and
        // stay on disk.
        if (existingConfiguration.exists()) {
            for (File existing : existingConfiguration.listFiles()) {
                if (existing.getName().equals(STORAGE_DIRECTORY_SUFFIX)) {
                    continue;
                }
                if (existing.isFile()) {
                    undoInstall.addFileToRestore(existing);
                    existing.delete();
                }
                else {
                    undoInstall.addDirectoryToRestore(existing, new NullProgressMonitor());
                }
            }
        }
        
        // The executable name comes from the profile and, after truncation, may name a directory
        // rather than a file.
        File executable = new File(installFolder, executableFile);
        if (executable.isFile()) {
            undoInstall.addFileToRestore(executable);
            executable.delete();
        }
        else if (executable.isDirectory()) {
            undoInstall.addDirectoryToRestore(executable, new NullProgressMonitor());
        }
        
        String iniFileName;
        // For example, "launcher.exe" gives "launcher.ini" and "launcher" gives "launcher.ini";
        // the 4 removes the ".exe" suffix.
        if (executableFile.endsWith(".exe")) {
            iniFileName = executableFile.substring(0, executableFile.length() - 4) + ".ini";
        }
        else {
            iniFileName = executableFile + ".ini";
        }
        // Reuses the variable for the .ini file, which is only handled when it is a plain file.
        executable = new File(installFolder, iniFileName);
        if (executable.isFile()) {
            undoInstall.addFileToRestore(executable);
            executable.delete();
        }
        File uninstallDirectory = new File(installFolder, "Uninstaller");
        if (uninstallDirectory.isDirectory()) {
            undoInstall.addDirectoryToRestore(uninstallDirectory, new NullProgressMonitor());
        }
        
        IDirectorySelectionUndoCheckpointContext undoCheckpointContext = getContextProvider().getContext(IDirectorySelectionUndoCheckpointContext.class);
        // The checkpoint is taken after every registration above, so it covers all the saved files
        // and directories.
        undoCheckpointContext.setCheckpoint(undoInstall.checkpoint());
        
        return SequenceResult.createNext();
    }
}
