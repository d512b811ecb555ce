/*
 * Answers queries on the delivery model for the server. Packs, groups, packages, installers, group
 * users and the runtime come from the injected ModelCache. Third-party libraries, packages at a
 * given revision and package promotions are read through a ModelTransaction that is opened,
 * queried and then unlocked in a finally block. These disk reads are synchronized on this object,
 * and any failure is rethrown as IllegalStateException. Scan requests are reduced to the set of
 * first path segments and handed to a ScanAndPublishJob.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.api.ScanForChangesRequest;
import com.privavik.pulse.server.delivery.api.ServerModelRoot;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public class DefaultServerModelRoot implements ServerModelRoot {

    /**
     * Shared cache that serves every lookup not read from disk; it is set once in the constructor.
     */
    private ModelCache cache;

    public DefaultServerModelRoot(ModelCache cache) {
        this.cache = cache;
    }

    public DeliveryGroupUsers getGroupUsers() {
        return cache.getGroupUsers();
    }

    public Collection<SoftwarePack> getAllPacks() {
        return cache.getAllPacks();
    }

    public SoftwarePack getPackByID(String id) {
        return cache.getPackByID(id);
    }

    public SoftwarePackVersion getPackByIDVersion(String id, Version version) {
        return cache.getPackByIDVersion(id, version);
    }

    public synchronized Collection<ThirdPartyLibrary> getAllThirdPartyLibraries() {
        // Each disk read opens its own transaction. The finally block unlocks it even when the
        // read throws, so a failed read does not leave the transaction locked.
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        try {
            return tx.getAllComposites(ThirdPartyLibrary.class);
        } catch (Exception e) {
            throw new IllegalStateException(
                "Unable to read third-party libraries from disk; corrupt installation?",
                e);
        } finally {
            tx.unlock();
        }
    }

    public synchronized ThirdPartyLibrary getThirdPartyLibraryByID(String id) {
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        try {
            return tx.getComposite(ThirdPartyLibrary.class, id);
        } catch (Exception e) {
            throw new IllegalStateException(
                "Unable to read third-party library from disk; corrupt installation?",
                e);
        } finally {
            tx.unlock();
        }
    }

    public synchronized ThirdPartyLibraryVersion getThirdPartyLibraryByIDVersion(
            String id, Version version) {
        // Reuses the synchronized single-library lookup. Java monitors are reentrant, so the
        // nested call on the same lock does not block. Returns null when the library is unknown or
        // when no version equals the requested one.
        ThirdPartyLibrary lib = getThirdPartyLibraryByID(id);
        if (lib == null)
            return null;
        for (ThirdPartyLibraryVersion vers : lib.getVersions()) {
            // OSGi Version equality compares the parsed parts, so a library stored as 1.0 matches
            // a request for 1.0.0.
            if (vers.getVersion().equals(version)) {
                return vers;
            }
        }
        return null;
    }

    public Collection<DeliveryGroup> getAllGroups() {
        return cache.getAllGroups();
    }

    public DeliveryGroup getGroupByID(String id) {
        return cache.getGroupByID(id);
    }

    public Collection<DeliveryPackage> getAllPackages() {
        return cache.getAllPackages();
    }

    public DeliveryPackage getPackageByID(String id) {
        return cache.getPackageByID(id);
    }

    public synchronized DeliveryPackage getPackageByIDForRevision(String id,
            String rev) {
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        try {
            // Reads the package as stored for the given revision rather than the current copy held
            // by the cache.
            return tx
                .getVersionedForRevision(DeliveryPackage.class, id, rev);
        } catch (Exception e) {
            throw new IllegalStateException(
                "Unable to read delivery package from disk", e);
        } finally {
            tx.unlock();
        }
    }

    public Collection<DeliveryPackage> getPackagesByPackID(String packID) {
        return cache.getPackagesByPackID(packID);
    }

    public synchronized SortedSet<PackagePromotion> getPromotionsForPackageID(
            String packID) {
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        try {
            return tx.getPackagePromotionsFor(packID);
        } catch (Exception e) {
            throw new IllegalStateException(
                "Unable to read package promotions from disk", e);
        } finally {
            tx.unlock();
        }
    }

    public Collection<AvailableInstallersDescription> getAllPackageInstallers() {
        return cache.getAllPackageInstallers();
    }

    public AvailableInstallersDescription getPackageInstallerByID(String id) {
        return cache.getPackageInstallerByID(id);
    }

    public ServerRuntime getServerRuntime() {
        return cache.getServerRuntime();
    }

    public void scheduleScanForChanges(ScanForChangesRequest request) {
        // A TreeSet drops duplicate group IDs and keeps them sorted. For example, paths g1/a, g1/b
        // and g2/c give the array [g1, g2].
        Set<String> groupIDs = new TreeSet<String>();
        for (IPath path : request.getPathsToScan()) {
            // The first path segment is taken as the group ID.
            groupIDs.add(path.segment(0));
        }
        // When the request has no paths, no job is created.
        if (!groupIDs.isEmpty()) {
            new ScanAndPublishJob(null, true, groupIDs
                .toArray(new String[groupIDs.size()])).schedule();
        }
    }
}
