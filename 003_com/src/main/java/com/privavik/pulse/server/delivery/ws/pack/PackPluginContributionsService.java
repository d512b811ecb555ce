/*
 * Loads OSGi bundles shipped inside a pack version whose "server.plugin.contributions" parameter
 * is "true", tracking one current version per pack ID. initializeInstance creates the singleton,
 * scans the cached packs, and then registers a listener for pack-version events. getInstance
 * throws if it has not been called. Addition and removal events swap bundles from the old current
 * version to the new one, using two maps: current version per pack ID, and installed bundles per
 * version. The static cleanUpOldContributedBundles stops and uninstalls bundles whose location
 * lies under the data directory.
 */
package com.privavik.pulse.server.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.server.delivery.api.AbstractEventBusListener;
import com.privavik.pulse.server.delivery.api.event.PackVersionAdditionEvent;
import com.privavik.pulse.server.delivery.api.event.PackVersionRemovalEvent;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;

public class PackPluginContributionsService {
    
    /**
     * Replaced by each initializeInstance call, which also builds a new service and registers a
     * further listener.
     */
    private static PackPluginContributionsService instance;
    
    /**
     * Holds only versions for which at least one bundle was installed; a version whose scan found
     * no usable bundles is never added. As a TreeMap it orders and matches keys through
     * SoftwarePackVersion's natural ordering.
     */
    private SortedMap<SoftwarePackVersion, List<Bundle>> enabledBundles = new TreeMap<SoftwarePackVersion, List<Bundle>>();
    /**
     * Pack ID mapped to the version currently treated as latest, whether or not its plugins are
     * enabled.
     */
    private SortedMap<String, SoftwarePackVersion> currentLatestVersions = new TreeMap<String, SoftwarePackVersion>();
    
    public static void initializeInstance() {
        instance = new PackPluginContributionsService();
    }
    
    public static PackPluginContributionsService getInstance() {
        if (instance == null)
            throw new IllegalStateException("initializeInstance must be called first");
        return instance;
    }
    
    /**
     * The initial scan runs before the listener is registered, so the scan sees only cached packs,
     * and later changes arrive as events.
     */
    private PackPluginContributionsService() {
        initialize();
        RuntimeEventBus.getInstance().addListener(new PackPluginContributionsEventListener());
    }

    private void initialize() {
        Map<String, SoftwarePack> packs = ModelCache.getInstance().getPacks();
        for (SoftwarePack pack : packs.values()) {
            // Only each pack's latest version is considered at start-up; older versions never get
            // plugins loaded.
            SoftwarePackVersion latest = pack.getLatestVersion();
            currentLatestVersions.put(latest.getId(), latest);
            // check if we can activate plugins for this pack
            if ("true".equals(latest.getParameter("server.plugin.contributions")))
                enablePluginsFor(latest);
        }
    }
    
    /**
     * An added version older than the current one is ignored. An equal version, such as a
     * reinstall, passes the check and has its bundles disabled and then loaded again. For example,
     * with current 2.0, adding 1.5 does nothing, while adding 2.0 reloads.
     */
    void postPackVersionAddition(PackVersionAdditionEvent event) {
        SoftwarePackVersion added = event.getPackVersion();
        SoftwarePackVersion currentLatest = currentLatestVersions.get(added.getId());
        if (currentLatest != null) {
            // if the version was from an earlier release than the one installed, skip it
            if (currentLatest.getVersion().compareTo(added.getVersion()) > 0)
                return;

            // deactivate plugins of current latest version
            disablePluginsFor(currentLatest);
        }
        
        // remember new latest version
        currentLatestVersions.put(added.getId(), added);
        
        // check if we can activate plugins for this pack
        if ("true".equals(added.getParameter("server.plugin.contributions")))
            enablePluginsFor(added);
    }
    
    /**
     * Acts only when the removed version compares equal to the current one. The new current
     * version is then the highest remaining version of the pack. If no current version was
     * tracked, the new one is still computed from the cache.
     */
    void prePackVersionRemoval(PackVersionRemovalEvent event) {
        SoftwarePackVersion removed = event.getPackVersion();
        SoftwarePackVersion currentLatest = currentLatestVersions.get(removed.getId());
        if (currentLatest != null) {
            // if the version removed is not the one configured, skip it
            if (currentLatest.getVersion().compareTo(removed.getVersion()) != 0)
                return;
            
            // deactivate plugins of current latest version
            disablePluginsFor(currentLatest);
        }
        
        // get the pack
        SoftwarePack pack = ModelCache.getInstance().getPacks().get(removed.getId());

        // determine the new latest version
        SortedSet<SoftwarePackVersion> versions = new TreeSet<SoftwarePackVersion>(pack.getVersions());
        // The removed version is dropped from the copy in case the cache still lists it. The
        // TreeSet matches it by comparison, not by equals.
        versions.remove(removed);
        if (versions.isEmpty()) {
            currentLatestVersions.remove(removed.getId());
            return; // no version left, thus, well, nothing to enable as well
        }
        // The highest version in natural ordering becomes the new current version.
        SoftwarePackVersion latest = versions.last();
        currentLatestVersions.put(latest.getId(), latest);
        
        // check if we can activate plugins for this pack
        if ("true".equals(latest.getParameter("server.plugin.contributions")))
            enablePluginsFor(latest);
    }
    
    /**
     * Installs every file in "extensions/server/plugins" whose name contains "_", then starts all
     * the installed bundles in a second pass. Starting is transient, so the framework does not
     * restart these bundles on its own later.
     */
    private void enablePluginsFor(SoftwarePackVersion packVersion) {
        // determine the location of the plugins
        File pluginDir = packVersion.getContentProvider().getFileFor("extensions/server/plugins");
        // A missing directory, or one that cannot be listed, only logs a warning and leaves
        // nothing recorded for this version.
        File[] bundles = pluginDir != null ? pluginDir.listFiles() : null;
        if (pluginDir == null || bundles == null) {
            DeliveryLog.io().log(Level.WARNING, "No server plug-in contributions found for " + packVersion);
            return;
        }
        DeliveryLog.io().log(Level.INFO, "Loading server plug-in contributions from " + packVersion);
        boolean developmentVersionsInRuntime = false;
        List<Bundle> activeBundles = new ArrayList<Bundle>(bundles.length);
        for (File bundle : bundles) {
            // check if we have a potential plugin bundle
            if (bundle.getName().contains("_")) {
                try {
                    // try to install the bundle
                    Bundle installed = Activator.getContext().installBundle("reference:" + URIUtil.toUnencodedString(bundle.toURI()));
                    
                    // check if this looks like a development version
                    Bundle installedBundle = Platform.getBundle(installed.getSymbolicName());
                    // If the platform bundle with the same symbolic name has the literal qualifier
                    // "qualifier", the new install is removed again and not activated.
                    if (installedBundle != null && "qualifier".equals(installedBundle.getVersion().getQualifier()))
                    {
                        DeliveryLog.io().log(Level.INFO, "Skipping activation of bundle " + installed + " " + packVersion + " as a development version was detected");
                        // An uninstall failure here is ignored; the bundle is simply not recorded.
                        try { installed.uninstall(); } catch (Exception e) {}
                        developmentVersionsInRuntime = true;
                    }
                    else {
                        DeliveryLog.io().log(Level.INFO, "Successfully installed bundle " + installed + " from " + packVersion);
                        activeBundles.add(installed);
                    }
                } catch (Throwable t) {
                    DeliveryLog.io().log(Level.WARNING, "Unable to activate bundle at " + bundle + ": " + t);
                }
            }
        }
        // With nothing installed, the version gets no entry in enabledBundles, so a later disable
        // returns at once.
        if (activeBundles.isEmpty()) {
            if (developmentVersionsInRuntime) {
                DeliveryLog.io().log(Level.INFO, "No bundles were activated from " + packVersion + " as development versions were detected in the runtime");
            }
            else
                DeliveryLog.io().log(Level.SEVERE, "No bundles were found in " + packVersion + " though plugin contributions were configured in the pack.xml");
            return;
        }
        DeliveryLog.io().log(Level.INFO, "Activating " + activeBundles.size() + " server plug-in contributions from " + packVersion);
        for (Bundle bundle : activeBundles) {
            try {
                bundle.start(Bundle.START_TRANSIENT);
                DeliveryLog.io().log(Level.INFO, "Successfully activated bundle " + bundle + " from " + packVersion);
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.WARNING, "Activation of bundle " + bundle + " failed from " + packVersion + "; verify configuration and dependencies of this bundle", t);
            }
        }
        // Recorded even when some starts failed, so disable still stops and uninstalls every
        // installed bundle.
        enabledBundles.put(packVersion, activeBundles);
    }
    
    /**
     * The entry is removed before stopping, so a second call for the same version does nothing.
     * All bundles are stopped before any is uninstalled, and a failure on one bundle is logged
     * without stopping the rest.
     */
    private void disablePluginsFor(SoftwarePackVersion packVersion) {
        List<Bundle> activeBundles = enabledBundles.remove(packVersion);
        if (activeBundles == null)
            return;
        
        // stop all bundles first, then uninstall them
        for (Bundle bundle : activeBundles) {
            try {
                bundle.stop(Bundle.STOP_TRANSIENT);
                DeliveryLog.io().log(Level.WARNING, "Stopped contributed bundle " + bundle + " from " + packVersion);
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.WARNING, "Unable to stop bundle " + bundle + " from " + packVersion, t);
            }
        }
        for (Bundle bundle : activeBundles) {
            try {
                bundle.uninstall();
                DeliveryLog.io().log(Level.WARNING, "Uninstalled contributed bundle " + bundle + " from " + packVersion);
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.WARNING, "Unable to uninstall bundle " + bundle + " from " + packVersion, t);
            }
        }
    }

    /**
     * Builds the location prefix "reference:" plus the data directory URI, the same scheme used
     * for installs above, and treats any framework bundle whose location starts with it as
     * contributed.
     */
    public static void cleanUpOldContributedBundles() {
        String dataDirectory = "reference:" + URIUtil.toUnencodedString(ModelTransaction.getDataDirectory().toURI());
        Set<Bundle> contributedBundles = new HashSet<Bundle>();
        for (Bundle bundle : Activator.getContext().getBundles()) {
            if (bundle.getLocation() != null && bundle.getLocation().startsWith(dataDirectory))
                contributedBundles.add(bundle);
        }
        for (Bundle bundle : contributedBundles) {
            try {
                int state = bundle.getState();
                // Only ACTIVE or STARTING bundles are stopped. Every matching bundle is
                // uninstalled in the next loop whatever its state.
                if (state != Bundle.ACTIVE && state != Bundle.STARTING)
                    continue;
                bundle.stop(Bundle.STOP_TRANSIENT);
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.WARNING, "Unable to stop bundle " + bundle + " leftover from earlier invocation", t);
            }
        }
        int count = 0;
        for (Bundle bundle : contributedBundles) {
            try {
                bundle.uninstall();
                count++;
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.WARNING, "Unable to uninstall bundle " + bundle + " leftover from earlier invocation", t);
            }
        }
        // count includes only bundles whose uninstall succeeded.
        if (count > 0)
            DeliveryLog.io().log(Level.WARNING, "Successfully cleaned up " + count + " bundles dynamically contributed in an earlier invocation");
    }

    /**
     * Listener class to incorporate bus events and call into the local methods of this class.
     */
    public class PackPluginContributionsEventListener extends AbstractEventBusListener {

        /**
         * Forwards to the enclosing service instance; the class is an inner class, so each
         * listener is bound to the service that created it.
         */
        @Override
        public void postPackVersionAddition(PackVersionAdditionEvent event) {
            PackPluginContributionsService.this.postPackVersionAddition(event);
        }
        
        @Override
        public void prePackVersionRemoval(PackVersionRemovalEvent event) {
            PackPluginContributionsService.this.prePackVersionRemoval(event);
        }

    }
}
