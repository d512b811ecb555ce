/*
 * Shared base for processors that check whether a standalone Eclipse matches the installer's
 * configured Eclipse targets and supported platforms, and that prepare client paths and p2 for it.
 * Subclasses read the Eclipse version from a profile with inferEclipseVersion, then call
 * checkEclipseSupport. That method records the matching target in the standalone p2 context and
 * checks architecture and windowing system from the launcher switches. Any mismatch goes through
 * incompatible, which fills the unexpected-error context and jumps to "eclipse-not-compatible".
 * The nested undo runnables each reverse one setup step: client paths, the update-site cache,
 * common directories or the p2 provider.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MInstallEclipsePlugin;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Reads the directory, configuration, undo and installer-instance contexts, and provides the
 * standalone p2 and unexpected-error contexts that checkEclipseSupport and incompatible write to.
 */
@ContextConsumer({ IStandaloneEclipseDirectoryContext.class,
        IConfigurationContext.class, IUndoInstallContext.class, IInstallerInstanceContext.class })
@ContextProvider({ IStandaloneEclipseP2Context.class, IUnexpectedErrorContext.class })
@ProcessorOn(required = "eclipse-not-compatible")
@ConfigurationConsumer(PluginInstallCompatibilityKeys.class)
public abstract class AbstractInitializeClientAndProvisioningProcessor extends Processor {

    // Uses the version of the org.eclipse.core.runtime unit in the target profile as the Eclipse
    // version. If several units match, the first one from the iterator wins; if none match, the
    // empty version is returned.
    protected Version inferEclipseVersion(IProfile targetProfile) {
        IQuery<IInstallableUnit> query = QueryUtil.createIUQuery("org.eclipse.core.runtime");
        IQueryResult<IInstallableUnit> result = targetProfile.query(query, new NullProgressMonitor());
        if (result.isEmpty()) {
            return Version.emptyVersion;
        }
        return result.iterator().next().getVersion();
    }

    // Loads the file through SortedProperties' own load(File); any IOException from reading
    // propagates to the caller.
    protected Properties readPropertiesFrom(File file) throws IOException {
        SortedProperties properties = new SortedProperties();
        properties.load(file);
        return properties;
    }

    // Returns null when the Eclipse is supported and the jump result from incompatible otherwise.
    // The version check always runs, while the platform check runs only when launcherSwitches is
    // non-null.
    protected SequenceResult checkEclipseSupport(File eclipseRoot, Version detectedVersion, String launcherSwitches) {
        boolean found = false;

        // Only major and minor are compared: version 3.7.2 becomes "3.7", which must equal a
        // target's version string exactly.
        String version = detectedVersion.getSegment(0) + "." + detectedVersion.getSegment(1);
        Set<String> versions = new TreeSet<String>();
        MInstallEclipsePlugin config = getContextProvider().getContext(
                IInstallerInstanceContext.class).getInstallerInstance().getEclipsePlugin();
        // Every target's version is collected for the error message, even after a match has been
        // found.
        for (MEclipseTarget target : (SortedSet<MEclipseTarget>) (SortedSet) config.getEclipseTargets()) {
            versions.add(target.getVersion());
            if (version.equals(target.getVersion())) {
                // If several targets share the version, the last one in set order is the one left
                // in the context.
                getContextProvider().getContext(IStandaloneEclipseP2Context.class)
                        .setEclipseTarget(target);
                found = true;
            }
        }

        if (!found) {
            String versionString = versions.toString();
            // Strips the brackets from the set's toString, so [3.6, 3.7] becomes "3.6, 3.7" for
            // the message.
            versionString = versionString.substring(1, versionString.length() - 1);
            return incompatible(null, PluginInstallCompatibilityKeys.WRONG_ECLIPSE_VERSION, eclipseRoot, version,
                    versionString);
        }

        if (launcherSwitches != null) {
            Map<String, String> switches = new HashMap<String, String>();
            // Switches are comma-separated name=value pairs; for example,
            // "osgi.arch=x86_64,osgi.ws=cocoa" gives two entries. Each part must contain '=', and
            // a later duplicate name overwrites an earlier one.
            for (String part : launcherSwitches.split(",")) {
                int eq = part.indexOf('=');
                switches.put(part.substring(0, eq), part.substring(eq + 1));
            }

            String errorValue;
            Set<String> values = new TreeSet<String>();
            // Windows and Linux compare only the osgi.arch switch with each configured arch; if
            // the switch is absent, nothing matches.
            if ("win32".equals(Platform.getOS())) {
                found = false;
                for (MWindowsSupportedPlatform windows : (SortedSet<MWindowsSupportedPlatform>) (SortedSet) config
                        .getSupportedPlatforms().getWindowsPlatforms()) {
                    values.add(windows.getArch());
                    if (windows.getArch().equals(switches.get("osgi.arch"))) {
                        found = true;
                    }
                }
                errorValue = switches.get("osgi.arch");
            } else if ("linux".equals(Platform.getOS())) {
                found = false;
                for (MLinuxSupportedPlatform linux : (SortedSet<MLinuxSupportedPlatform>) (SortedSet) config
                        .getSupportedPlatforms().getLinuxPlatforms()) {
                    values.add(linux.getArch());
                    if (linux.getArch().equals(switches.get("osgi.arch"))) {
                        found = true;
                    }
                }
                errorValue = switches.get("osgi.arch");
            } else {
                // Any OS other than win32 and linux is checked against the Mac platform list.
                found = false;
                for (MMacSupportedPlatform mac : (SortedSet<MMacSupportedPlatform>) (SortedSet) config
                        .getSupportedPlatforms().getMacPlatforms()) {
                    // Mac entries are listed as arch plus windowing system, for example "x86_64
                    // Cocoa".
                    values.add(mac.getArch() + " " + upperFirst(mac.getWs()));
                    // A carbon launcher is accepted by any configured carbon platform regardless
                    // of arch; otherwise the arch must match a cocoa platform.
                    if ("carbon".equals(switches.get("osgi.ws"))) {
                        if (mac.getWs().equals("carbon")) {
                            found = true;
                        }
                    } else if (mac.getArch().equals(switches.get("osgi.arch")) && mac.getWs().equals("cocoa")) {
                        found = true;
                    }
                }
                // The reported value follows the list format, such as "x86 Carbon", or is just the
                // arch when osgi.ws is absent.
                errorValue = switches.get("osgi.arch")
                        + (switches.get("osgi.ws") == null ? "" : " " + upperFirst(switches.get("osgi.ws")));
            }

            if (!found) {
                String versionString = values.toString();
                versionString = versionString.substring(1, versionString.length() - 1);
                return incompatible(null, PluginInstallCompatibilityKeys.WRONG_ECLIPSE_ARCHITECTURE, eclipseRoot,
                        errorValue, versionString);
            }
        }
        // Null tells the caller that the installation passed and the sequence may continue.
        return null;
    }

    // Capitalizes the first character; the value must be non-empty.
    private String upperFirst(String value) {
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    // Looks up the text for the key and fills MessageFormat placeholders from params, for example
    // the found version and the supported list. The failure point is the full class name. A
    // CoreException contributes its own status, any other cause is wrapped in a new error status,
    // and with no cause a plain error status carrying the description is added.
    protected SequenceResult incompatible(Throwable cause, TextKey key, Object... params) {
        String description = getContextProvider().getContext(IConfigurationContext.class)
                .get(key);
        if (params != null && params.length > 0) {
            description = MessageFormat.format(description, params);
        }

        IUnexpectedErrorContext unexpectedErrorContext = getContextProvider().getContext(
                IUnexpectedErrorContext.class);
        unexpectedErrorContext.setFailurePoint(getClass().getName());
        unexpectedErrorContext.setSimpleErrorDescription(description);
        if (cause instanceof CoreException) {
            unexpectedErrorContext.addError(((CoreException) cause).getStatus());
        } else if (cause != null) {
            unexpectedErrorContext.addError(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
                    description, cause));
        } else {
            unexpectedErrorContext
                    .addError(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", description));
        }

        // The jump target has the same name as the @ProcessorOn value on this class.
        return createJumpResult("eclipse-not-compatible");
    }

    // Undo step that resets the update-site cache instance, then re-initializes client paths on
    // the base directory given at construction.
    protected final class ResetClientPathsInitialization implements IUndoRunnable {

        protected File originalBase;

        public ResetClientPathsInitialization(File originalBase) {
            this.originalBase = originalBase;
        }

        public IStatus run(IProgressMonitor monitor) {
            UpdateSitesCacheService.resetInstance();
            PulseClientPaths.uninitialize();
            PulseClientPaths.initializeDirect(originalBase);
            return Status.OK_STATUS;
        }

        /**
         * Each undo step in this class reports a work estimate of one.
         */
        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            // no op
        }

    }

    // Snapshots all five directories at construction, so it must be created before the context is
    // changed; run writes the snapshot back.
    protected final class ResetCommonDirectoriesContext implements IUndoRunnable {

        protected ICommonDirectoriesContext directories;
        private File commonCache;
        private File common;
        private File config;
        private File logs;
        private File work;

        public ResetCommonDirectoriesContext(ICommonDirectoriesContext directories) {
            this.directories = directories;
            commonCache = directories.getCommonCacheDirectory();
            common = directories.getCommonDirectory();
            config = directories.getConfigurationDirectory();
            logs = directories.getLogsDirectory();
            work = directories.getWorkDirectory();
        }

        public IStatus run(IProgressMonitor monitor) {
            directories.setCommonCacheDirectory(commonCache);
            directories.setCommonDirectory(common);
            directories.setConfigurationDirectory(config);
            directories.setLogsDirectory(logs);
            directories.setWorkDirectory(work);
            return Status.OK_STATUS;
        }

        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            // no op
        }

    }

    // Undo step that sets all five common directories to null rather than restoring earlier
    // values.
    protected final class ClearCommonDirectoresContext implements IUndoRunnable {

        protected ICommonDirectoriesContext directories;

        public ClearCommonDirectoresContext(ICommonDirectoriesContext directories) {
            this.directories = directories;
        }

        public IStatus run(IProgressMonitor monitor) {
            directories.setCommonCacheDirectory(null);
            directories.setCommonDirectory(null);
            directories.setConfigurationDirectory(null);
            directories.setLogsDirectory(null);
            directories.setWorkDirectory(null);

            return Status.OK_STATUS;
        }

        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            // no op
        }

    }

    // Undo step for a temporary client-paths directory. run resets the cache, uninitializes client
    // paths and deletes the tree, while cleanup resets the cache and deletes the tree but does not
    // uninitialize client paths.
    protected final class CleanupTemporaryPulseClientPaths implements IUndoRunnable {

        private File pathToCleanUp;

        public CleanupTemporaryPulseClientPaths(File pathToCleanUp) {
            this.pathToCleanUp = pathToCleanUp;
        }

        public IStatus run(IProgressMonitor monitor) {
            UpdateSitesCacheService.resetInstance();
            PulseClientPaths.uninitialize();
            PlatformServices.getInstance().deleteAll(pathToCleanUp, monitor);
            return Status.OK_STATUS;
        }

        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            UpdateSitesCacheService.resetInstance();
            PlatformServices.getInstance().deleteAll(pathToCleanUp, monitor);
        }

    }

    // Undo step that only resets the cache and uninitializes client paths, leaving no base
    // directory set.
    protected final class UndoPulseClientPathsInitialization implements IUndoRunnable {

        public IStatus run(IProgressMonitor monitor) {
            UpdateSitesCacheService.resetInstance();
            PulseClientPaths.uninitialize();
            return Status.OK_STATUS;
        }

        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            // no op
        }

    }

    // Undo step that restarts p2 on the current client configuration directory. The
    // eclipse.p2.data.area property is set after uninitialize and before initialize, and it is
    // read from PulseClientPaths.getInstance(), so client paths must already be set up when this
    // runs.
    protected final class ResetP2ProviderInitialization implements IUndoRunnable {

        public IStatus run(IProgressMonitor monitor) {
            P2Provider.uninitialize();
            System.setProperty("eclipse.p2.data.area", PulseClientPaths.getInstance().getConfigurationDirectory()
                    .getAbsolutePath());
            P2Provider.initialize();
            return Status.OK_STATUS;
        }

        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            // no op
        }

    }

    // Undo step that only uninitializes the p2 provider, without re-initializing it.
    protected final class UndoP2ProviderInitialization implements IUndoRunnable {

        public IStatus run(IProgressMonitor monitor) {
            P2Provider.uninitialize();
            return Status.OK_STATUS;
        }

        public int getWorkEstimate() {
            return 1;
        }

        public void cleanup(IProgressMonitor monitor) {
            // no op
        }

    }

}
