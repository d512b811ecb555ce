/*
 * Prepares the offline installer's provisioning system. It first registers configuration-directory
 * entries with the undo context: new paths are marked for deletion and existing files are marked
 * for restore. It then points the p2 data area and the shortcut store at the configuration
 * directory and initializes the provider. After saving the cache location and server URL to client
 * properties, it gives a common directory holding plugins or features an empty artifact index,
 * adopts an earlier profile's cache, and queues a runnable that shuts down the p2 bundles. Last,
 * if the crash context reports an interrupted install, upgrade or repair, it removes leftovers and
 * partially copied pool artifacts, then clears the crash file.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;

@ContextConsumer({ ICommonDirectoriesContext.class, IInstallerInstanceContext.class, IUndoInstallContext.class,
        IConfigurationContext.class, IInstallerCrashContext.class })
@ConfigurationConsumer(InitializeProvisioningKeys.class)
public class InitializeProvisioningProcessor extends ProcessorWithFatalErrorHandling {
    public static final String PROP_CLIENT_BASEDIR_LOCATION_OVERRIDE = "com.privavik.pulse.client.basedir.location.override";

    @Override
    public int getTotalWork() {
        // Units this processor reports to its sequence; separate from the 21 or 81 units
        // runWithErrorHandling splits its own monitor into.
        return 10;
    }

    // Throws IllegalArgumentException when no common directory is set; otherwise writes
    // artifacts.xml only when plugins or features already exist there and no regular file of that
    // name is present, so an existing index is left as it is.
    private void validateCommonDirectory() throws IllegalArgumentException, IOException {
        ICommonDirectoriesContext context = getContextProvider()
                .getContext(ICommonDirectoriesContext.class);
        File commonDirectory = context.getCommonDirectory();
        if (commonDirectory == null) {
            throw new IllegalArgumentException("getCommonDirectory() must have a value");
        }

        /*
         * ensure that a common directory holding plugins or features has a
         * valid, empty artifacts.xml
         */
        if (new File(commonDirectory, "plugins").exists() || new File(commonDirectory, "features").exists()) {
            // The written index is a simple artifact repository listing zero artifacts, so files
            // already under plugins or features are not entered in it.
            File artifactsFile = new File(commonDirectory, "artifacts.xml");
            if (!artifactsFile.isFile() || !artifactsFile.exists()) {
                // FileWriter creates or truncates the file; an IOException here propagates out of
                // runWithErrorHandling.
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(artifactsFile)));
                try {
                    writer.println("<?xml version='1.0' encoding='UTF-8'?>");
                    writer.println("<?artifactRepository version='1.1.0'?>");
                    writer.println(
                            "<repository name='Bundle pool' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>");
                    writer.println("  <properties size='2'>");
                    writer.println("    <property name='p2.system' value='true'/>");
                    // Timestamp is the current time in epoch milliseconds.
                    writer.println("    <property name='p2.timestamp' value='" + System.currentTimeMillis() + "'/>");
                    writer.println("  </properties>");
                    // The three rules map a classifier to a path under the repository URL: bundles
                    // to plugins/id_version.jar, binaries to binary/id_version, features to
                    // features/id_version.jar.
                    writer.println("  <mappings size='3'>");
                    writer.println(
                            "    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/>");
                    writer.println(
                            "    <rule filter='(&amp; (classifier=binary))' output='${repoUrl}/binary/${id}_${version}'/>");
                    writer.println(
                            "    <rule filter='(&amp; (classifier=org.eclipse.update.feature))' output='${repoUrl}/features/${id}_${version}.jar'/>");
                    writer.println("  </mappings>");
                    writer.println("  <artifacts size='0'>");
                    writer.println("  </artifacts>");
                    writer.println("</repository>");
                    writer.close();
                } finally {
                    writer.close();
                }
            }

        }
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IInstallerCrashContext crashContext = getContextProvider()
                .getContext(IInstallerCrashContext.class);
        // Twenty units are reported before crash validation (fourteen single steps plus six for
        // initialization). With 21 total, one unit is left when setWorkRemaining(60) rescales, so
        // those early steps fill about 95% of the bar; with 81, 61 units are left and they fill
        // about 25%.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Loading bundled profile blueprint definition",
                crashContext.getInstallAction() != IInstallerCrashContext.InstallAction.NO_CRASH ? 81 : 21);
        try {
            ICommonDirectoriesContext context = getContextProvider()
                    .getContext(ICommonDirectoriesContext.class);
            File configDir = context.getConfigurationDirectory();

            // now prepare the undo context
            IUndoInstallContext undoContext = getContextProvider()
                    .getContext(IUndoInstallContext.class);
            // Each bundle state directory missing under the configuration directory is marked for
            // deletion on undo; an existing one gets no undo entry.
            addToUndoIfMissing(configDir, "com.privavik.pulse.client.common.shortcut", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "com.privavik.pulse2.client.common.provisioning", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "com.privavik.pulse2.client.download", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "com.privavik.pulse2.client.updatesite", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "org.eclipse.equinox.p2.core", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "org.eclipse.equinox.p2.director", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "org.eclipse.equinox.p2.engine", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "org.eclipse.equinox.p2.metadata.repository", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "org.eclipse.equinox.p2.repository", undoContext);
            subMonitor.worked(1);
            addToUndoIfMissing(configDir, "org.eclipse.equinox.p2.core", undoContext);
            subMonitor.worked(1);
            // configuration files that may already be in config are restored,
            // new ones are deleted
            addToUndoIfNeeded(configDir, "lastupdate.flag", undoContext);
            subMonitor.worked(1);
            addToUndoIfNeeded(configDir, "pulse2.properties", undoContext);
            subMonitor.worked(1);
            addToUndoIfNeeded(configDir, "licenses.properties", undoContext);
            subMonitor.worked(1);
            // The blueprint registry sits inside the provisioning bundle's state directory, so its
            // parent is that subfolder rather than configDir itself.
            addToUndoIfNeeded(new File(configDir, "com.privavik.pulse2.client.common.provisioning"), "blueprint.registry",
                    undoContext);
            subMonitor.worked(1);

            // activate our local repository location(s)
            System.setProperty("eclipse.p2.data.area", configDir.getAbsolutePath());
            // the shortcuts made for blueprints are recorded there too
            ShortcutServices.setConfigurationDirectory(new File(configDir, "com.privavik.pulse.client.common.shortcut"));

            // initialize the provisioning system
            P2Provider.initialize();
            subMonitor.worked(6);

            // save current location of cache
            PulseClientProperties.setProperty("com.privavik.pulse.client.previous.common.cache.location",
                    context.getCommonCacheDirectory().getAbsolutePath());

            // record the pulse server url
            IInstallerInstanceContext instanceContext = getContextProvider()
                    .getContext(IInstallerInstanceContext.class);
            // These property writes come before checkCommonCacheInstalledProfiles, so the saved
            // previous cache location is the context's value before any profile replaces it.
            PulseClientProperties.setProperty("com.privavik.pulse.common.server.url",
                    instanceContext.getInstallerInstance().getRuntimeSettings().getPulseServer().getUrl());

            // validate the common location
            validateCommonDirectory();
            // validate install data cache against specified installer cache
            checkCommonCacheInstalledProfiles();

            // set up to shutdown p2 bundles when we finish
            undoContext.addUndoRunnable(new ShutdownP2BundlesRunnable());

            // Whatever remains of the parent after the twenty units is rescaled to sixty so crash
            // validation can take all of it through one child.
            subMonitor.setWorkRemaining(60);
            // Runs for every install action; an action without a recovery case only begins its
            // ten-unit task and returns.
            validateCrashContext(crashContext, subMonitor.newChild(60));
        } finally {
            // Runs in finally so the monitor is completed even when a step throws; the exception
            // still propagates.
            subMonitor.done();
        }
        return SequenceResult.createNext();
    }

    // Adopts the cache path of the first profile that has pulse.profile set to "true", contains at
    // least one installable unit, lacks pulse.install.profile, and carries a cache property. With
    // several matches, the order of registry.getProfiles decides; with none, the context's common
    // cache directory is unchanged.
    private void checkCommonCacheInstalledProfiles() {
        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        for (IProfile profile : registry.getProfiles()) {
            if ("true".equals(profile.getProperty("pulse.profile"))) {
                // only consider complete profiles
                if (!profile.query(P2Provider.createSimpleIUQuery(), null).isEmpty()) {
                    // only consider profiles created by direct installer
                    if (profile.getProperty("pulse.install.profile") == null) {
                        // found the profile with the previous information
                        String profileLock = profile.getProperty(IProfile.PROP_CACHE);
                        if (profileLock != null) {
                            getContextProvider().getContext(ICommonDirectoriesContext.class)
                                    .setCommonCacheDirectory(new File(profileLock));
                            // Stops at the first match, so later matching profiles cannot override
                            // it.
                            break;
                        }
                    }
                }
            }
        }
    }

    // Each recovery case logs warnings, removes leftovers and scans a bundle pool. The crash file
    // is cleared only when the case finishes without throwing, so an exception from deleteAll or
    // scanning leaves it in place.
    private void validateCrashContext(IInstallerCrashContext crashContext, SubMonitor monitor) throws Exception {
        monitor.beginTask("", 10);
        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);

        // Starts true; only the default branch sets it false.
        boolean recoveryOccurred = true;
        switch (crashContext.getInstallAction()) {
        case INSTALL_PROFILE: {
            crashTrace("Detected crash of installer-based profile install; attempting recovery of partially copied files and metadata cleanup");

            // Looked up before removeProfile below, because its cache property is needed afterward
            // to choose the bundle pool to scan.
            IProfile targetProfile = registry.getProfile(crashContext.getTargetProfileID());
            // blow away any files and related settings, except the bundle pool
            // and the download cache
            if (crashContext.getTargetProfileLocation().exists()) {
                crashTrace("Removing install directory for failed install {0} as it was not completely installed",
                        crashContext.getTargetProfileLocation());
                // Deletion takes three of the ten units; the bundle pool and download cache are
                // outside this location and are kept.
                PlatformServices.getInstance().deleteAll(crashContext.getTargetProfileLocation(), monitor.newChild(3));
            }
            try {
                // remove any blueprints still floating around as well
                ClientBlueprint blueprint = ClientBlueprintServices.getLocalBlueprint(crashContext.getBlueprintID(),
                        monitor.newChild(1));
                if (blueprint != null) {
                    blueprint.delete(true, monitor.newChild(1));
                    crashTrace("Removing blueprint for failed install {0} as it was not completely installed",
                            crashContext.getBlueprintID());
                }
            } catch (Exception e) {
                InstallLog.io().log(Level.INFO,
                        "Unable to find blueprint being cleaned up: " + crashContext.getBlueprintID(), e);
            }
            try {
                // IllegalStateException is taken to mean the profile is already gone.
                registry.removeProfile(crashContext.getTargetProfileID());
            } catch (IllegalStateException e) {
                // ignore as profile does not exist
            }
            monitor.worked(1);

            // clean out partial content from bundle pool; we use the cache from
            // the prior profile
            File bundlePoolFile = P2Bridge.getExistingCacheDirectory();
            // Uses the profile's cache property when the profile existed; otherwise the existing
            // cache directory from P2Bridge.
            if (targetProfile != null) {
                bundlePoolFile = new File(targetProfile.getProperty(IProfile.PROP_CACHE));
            }
            // The pool scan receives the remaining four units.
            scanCommonBundlePool(bundlePoolFile, monitor.newChild(4));

            break;
        }
        case UPGRADE_PROFILE: {
            crashTrace("Detected crash of installer-based upgrade; attempting recovery of partially copied files");

            // An upgrade keeps the profile, its install directory and blueprints; only the bundle
            // pool is scanned.
            IProfile targetProfile = registry.getProfile(crashContext.getTargetProfileID());
            // clean out partial content from bundle pool; we use the cache from
            // the prior profile
            File bundlePoolFile = P2Bridge.getExistingCacheDirectory();
            if (targetProfile != null) {
                bundlePoolFile = new File(targetProfile.getProperty(IProfile.PROP_CACHE));
            }
            scanCommonBundlePool(bundlePoolFile, monitor.newChild(10));

            break;
        }
        case REPAIR_PROFILE: {
            crashTrace("Detected crash of installer-based repair; attempting recovery of partially copied files and metadata cleanup");

            // remove any metadata for a partially generated repair
            if (crashContext.getRepairProfileID() != null && crashContext.getTargetProfileID() != null) {
                // As written, the profile removed below is the one under the target profile ID,
                // while the bundle pool comes from the profile under the repair profile ID.
                IProfile targetProfile = registry.getProfile(crashContext.getRepairProfileID());
                IProfile sourceProfile = registry.getProfile(crashContext.getTargetProfileID());
                // only remove if both profiles exist
                if (sourceProfile != null && targetProfile != null) {
                    crashTrace("Removing descriptor for repair {0} as it was not completely installed", sourceProfile.getProfileId());
                    try {
                        registry.removeProfile(sourceProfile.getProfileId());
                    } catch (IllegalStateException e) {
                        // ignore as profile does not exist
                    }
                }

                // clean out partial content from bundle pool; we use the cache
                // from the prior profile
                File bundlePoolFile = P2Bridge.getExistingCacheDirectory();
                if (targetProfile != null) {
                    bundlePoolFile = new File(targetProfile.getProperty(IProfile.PROP_CACHE));
                }

                scanCommonBundlePool(bundlePoolFile, monitor.newChild(10));
            }

            break;
        }
        default:
            // Any other action, including NO_CRASH, does no recovery and leaves the crash file
            // alone.
            recoveryOccurred = false;
            break;
        }

        if (recoveryOccurred) {
            // clear the flag to mark completion
            crashContext.cleanupCrashFile();
            crashTrace("Completed recovery after crash of installer action");
        }
    }

    // Logs at WARNING on the io log; {0}-style placeholders are filled from args by
    // java.util.logging formatting.
    private void crashTrace(String message, Object... args) {
        InstallLog.io().log(Level.WARNING, message, args);
    }

    // Returns without action for a null location, a ProvisionException on load, a null repository
    // or no descriptors. Otherwise each descriptor whose file is missing or has an in-process
    // marker is removed from the repository, and its file and marker are deleted.
    private void scanCommonBundlePool(File poolLocation, SubMonitor monitor) throws Exception {
        if (poolLocation == null) {
            return;
        }

        monitor.beginTask("", 50);
        IArtifactRepositoryManager manager = P2Provider.service(IArtifactRepositoryManager.class);
        IFileArtifactRepository repository;
        try {
            repository = (IFileArtifactRepository) manager.loadRepository(poolLocation.toURI(), monitor.newChild(1));
        } catch (ProvisionException e) {
            return;
        }

        // if this does not exist, we have no cleanup
        if (repository == null) {
            return;
        }

        IQueryResult<IArtifactDescriptor> queryResult = repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS,
                monitor.newChild(1));
        if (queryResult.isEmpty()) {
            return;
        }
        Set<IArtifactDescriptor> descriptors = queryResult.toSet();
        // Two units per descriptor, e.g. five descriptors give ten units; descriptors that need no
        // cleanup consume none.
        monitor.setWorkRemaining(descriptors.size() * 2);
        for (IArtifactDescriptor descriptor : descriptors) {
            File file = repository.getArtifactFile(descriptor);
            // The marker sits beside the artifact, e.g. plugins/a_1.0.jar gets
            // plugins/a_1.0.jar.in-process.
            File markerFile = new File(file.getParentFile(), file.getName() + ".in-process");
            if (!file.exists() || markerFile.exists()) {
                // bad/partial file copy; cleanup
                crashTrace("Cleaning up descriptor {0} as it was not completely installed", descriptor);
                repository.removeDescriptor(descriptor);
                // A file that exists but has a marker is deleted; when the file is absent one unit
                // is still counted, keeping two units per cleaned descriptor.
                if (file.exists()) {
                    // remove the artifact
                    PlatformServices.getInstance().deleteAll(file, monitor.newChild(1));
                } else {
                    monitor.worked(1);
                }
                // and the staging marker
                markerFile.delete();
                monitor.worked(1);
            }
        }
    }

    // Only schedules deletion; an existing path is not restored on undo.
    private void addToUndoIfMissing(File configDir, String location, IUndoInstallContext undoContext) {
        File holderFile = new File(configDir, location);
        // if this location did not exist, delete it on failure
        if (!holderFile.exists()) {
            undoContext.addFileToDelete(holderFile);
        }
    }

    // Unlike addToUndoIfMissing, an existing file is registered for restore, so its earlier
    // content returns on undo.
    private void addToUndoIfNeeded(File configDir, String location, IUndoInstallContext undoContext) throws IOException {
        File holderFile = new File(configDir, location);
        // if this location did not exist, delete it on failure, else restore it
        if (!holderFile.exists()) {
            undoContext.addFileToDelete(holderFile);
        } else {
            undoContext.addFileToRestore(holderFile);
        }
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
        IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
        // The error text comes from this processor's configuration key; the method returns true in
        // every case.
        errorContext.setSimpleErrorDescription(config.get(InitializeProvisioningKeys.ERROR_DESCRIPTION));
        return true;
    }

    // Undo runnable that uninitializes the provider and transiently stops the artifact repository
    // and metadata bundles, resetting their managers' in-memory repositories first. Its work
    // estimate starts at 10 and drops to 0 once run.
    private final class ShutdownP2BundlesRunnable implements IUndoRunnable {
        int work = 10;

        @Override
        public int getWorkEstimate() {
            return work;
        }

        @Override
        public IStatus run(IProgressMonitor progress) {
            progress.beginTask("", 2);
            try {
                P2Provider.uninitialize();
                progress.worked(1);

                // explicitly stop the artifact repository bundle
                Bundle artifactRepositoryBundle = Platform.getBundle("org.eclipse.equinox.p2.artifact.repository");
                // Only an active bundle is reset and stopped; any other state skips this step.
                if (artifactRepositoryBundle.getState() == Bundle.ACTIVE) {
                    // reset the in-memory repositories first
                    IArtifactRepositoryManager mgr = P2Provider.service(IArtifactRepositoryManager.class);
                    if (mgr instanceof AbstractRepositoryManager) {
                        P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager<?>) mgr);
                    }

                    // STOP_TRANSIENT stops the bundle without changing its persistent autostart
                    // setting.
                    artifactRepositoryBundle.stop(Bundle.STOP_TRANSIENT);
                }
                progress.worked(1);

                // also stop the metadata bundle
                Bundle metadataBundle = Platform.getBundle("org.eclipse.equinox.p2.metadata");
                if (metadataBundle.getState() == Bundle.ACTIVE) {
                    // reset the in-memory repositories first
                    IMetadataRepositoryManager mgr = P2Provider.service(IMetadataRepositoryManager.class);
                    if (mgr instanceof AbstractRepositoryManager<?>) {
                        P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager<?>) mgr);
                    }

                    metadataBundle.stop(Bundle.STOP_TRANSIENT);
                }
            } catch (Exception e) {
                InstallLog.install().log(Level.WARNING, "Unable to shutdown service bundles", e);
            }

            // Set to zero whether or not shutdown succeeded.
            work = 0;
            return Status.OK_STATUS;
        }

        @Override
        public void cleanup(IProgressMonitor monitor) {
            // nothing to cleanup
        }

    }

}
