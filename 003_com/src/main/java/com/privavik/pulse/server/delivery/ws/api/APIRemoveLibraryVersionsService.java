/*
 * Handles an authenticated admin request that deletes stored versions of a third-party library,
 * either one named version or all but a given number of unused versions. The library is first
 * resolved inside a model transaction, by identifier or else by exact title. Its versions are then
 * split into in-use and unused sets, and one of two selection methods fills a `removed` set.
 * `handleRemovals` deletes each selected version's directory under the data directory, drops
 * failures from that set, publishes an alert per deletion and schedules one rescan. The response
 * reports the final in-use, removed and unused versions together with the status of the step that
 * decided the outcome.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.common.SoftwareUsageServices;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Web service whose request and response types fix the JSON contract, and whose access is gated by
 * `getAuthorization` below.
 */
public class APIRemoveLibraryVersionsService
        extends
        AuthenticatedAdminWebService<APIRemoveLibraryVersionsRequest, APIRemoveLibraryVersionsResponse> {

    private static final long serialVersionUID = 9157381010326713173L;

    /**
     * Default constructor
     */
    public APIRemoveLibraryVersionsService() {
        super(APIRemoveLibraryVersionsRequest.class);
    }

    /**
     * Later steps replace the OK status set first; a deletion error overrides a selection status,
     * but not the reverse. When the request has neither a version nor a positive keep count,
     * nothing is selected and only the version lists are returned.
     */
    @Override
    protected APIRemoveLibraryVersionsResponse invokeAuthenticated(
            APIRemoveLibraryVersionsRequest aRequest)
            throws Exception {
        APIRemoveLibraryVersionsResponse response = new APIRemoveLibraryVersionsResponse();
        response.setStatus(Status.OK_STATUS);
        if (aRequest.getGuidOrName() == null
                || aRequest.getGuidOrName().length() == 0) {
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Identifier for the library to remove versions must be supplied"));
            return response;
        }

        // The raw identifier is echoed as the title until a library is found, so error responses
        // still name what was asked for.
        response.setLibraryTitle(aRequest.getGuidOrName());
        ThirdPartyLibrary library = null;

        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        try {
            // Lookup by identifier comes first; the title scan is a case-sensitive exact match
            // that takes the first library whose title equals the input.
            library = tx.getComposite(ThirdPartyLibrary.class, aRequest
                    .getGuidOrName());
            if (library == null) {
                List<ThirdPartyLibrary> libraries = tx
                        .getAllComposites(ThirdPartyLibrary.class);
                for (ThirdPartyLibrary l : libraries) {
                    if (l.getTitle().equals(aRequest.getGuidOrName())) {
                        library = l;
                        break;
                    }
                }
            }
        } finally {
            // Releases the transaction lock even if a lookup throws; the library object is used
            // after the lock is released.
            tx.unlock();
        }

        if (library == null) {
            response
                    .setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                            "Third-party library matching ["
                                    + aRequest.getGuidOrName()
                                    + "] could not be found"));
            return response;
        }

        response.setLibraryTitle(library.getTitle());

        SortedSet<ThirdPartyLibraryVersion> inUse = SoftwareUsageServices
                .thirdPartyLibraryVersionsInUse(library);
        // Copied into a new TreeSet so the removals below do not change the library's own
        // collection.
        SortedSet<ThirdPartyLibraryVersion> unused = new TreeSet<ThirdPartyLibraryVersion>(
                library.getVersions());
        SortedSet<ThirdPartyLibraryVersion> removed = new TreeSet<ThirdPartyLibraryVersion>();

        // After this, `unused` holds every version the usage service did not report, so the two
        // sets never share an entry.
        unused.removeAll(inUse);

        if (aRequest.getVersion() != null) {
            IStatus status = processVersionRemoval(aRequest.getVersion(),
                    inUse, unused, removed);
            response.setStatus(status);
        } else if (aRequest.getNumberOfUnusedVersionsToKeep() > 0) {
            IStatus status = processUnusedRemoval(aRequest
                    .getNumberOfUnusedVersionsToKeep(), unused, removed);
            response.setStatus(status);
        }

        // Runs even after a selection error; in that case `removed` is empty and this returns OK,
        // leaving the selection status in place.
        IStatus handling = handleRemovals(removed, aRequest.getAuthentication()
                .getUser());

        if (!handling.isOK())
            response.setStatus(handling);

        // Built after `handleRemovals`, which has already taken failed deletions out of `removed`,
        // so only versions actually deleted are reported as removed.
        response.setVersionsInUse(extractVersions(inUse));
        response.setVersionsRemoved(extractVersions(removed));
        response.setVersionsUnused(extractVersions(unused));

        return response;
    }

    /**
     * Deletes the directory of each selected version and removes from `removals` any version that
     * failed, so the caller's set ends up holding only successful deletions. Returns OK, or a
     * MultiStatus whose severity comes from its ERROR children.
     */
    private IStatus handleRemovals(
            SortedSet<ThirdPartyLibraryVersion> removals, String user) {
        if (removals.isEmpty())
            return Status.OK_STATUS;

        boolean triggerUpdate = false;
        List<IStatus> errors = new ArrayList<IStatus>();

        // Iterates over a copy because failed entries are removed from `removals` inside the loop.
        for (ThirdPartyLibraryVersion version : new ArrayList<ThirdPartyLibraryVersion>(
                removals)) {
            try {
                File target = getLibraryTarget(version);
                // A null target (data directory property unset) and a missing directory are both
                // turned into an IOException, so they land in the error list rather than counting
                // as deleted.
                if (target != null && target.exists()) {
                    if (!PlatformServices.getInstance().deleteAll(target,
                            new NullProgressMonitor())) {
                        throw new IOException("Unable to delete contents from "
                                + target);
                    }
                    // Any single successful deletion is enough to schedule the rescan after the
                    // loop.
                    triggerUpdate = true;
                } else {
                    throw new IOException("Unable to locate contents for ["
                            + version + "]");
                }
                StringBuffer logged = new StringBuffer();
                logged.append("Library [");
                logged.append(version);
                logged.append("] has been deleted");

                DeliveryLog.admin().log(Level.INFO, logged.toString());

                StringBuffer sb = new StringBuffer();
                sb.append("Library [");
                sb.append(version.getTitle()).append(" ").append(
                        version.getVersion());
                sb.append("] has been deleted");
                sb.append(" by user [").append(user).append("]");
                sendDeleteAlert(sb.toString());

            } catch (Exception e) {
                errors.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Unable to remove [" + version.getVersion() + "]: "
                                + e.getMessage(), e));
                // An exception thrown by the logging or alert steps also reaches here, so that
                // version is dropped from the removed set as well.
                removals.remove(version);
            }
        }
        if (triggerUpdate) {
            // Scheduled once for the whole batch, not once per deleted version.
            new ScanAndPublishJob(null, new String[] { "third-party" })
                    .schedule();
        }
        if (errors.isEmpty())
            return Status.OK_STATUS;

        // The second argument is the status code, not the severity; the MultiStatus takes its
        // severity from the ERROR children.
        return new MultiStatus(Activator.PLUGIN_ID, IStatus.OK, errors
                .toArray(new IStatus[errors.size()]),
                "One or more libraries could not be removed", null);
    }

    /**
     * Checks the in-use set first, so a version that is in use gets a different error from one
     * that is absent. On success the single match is added to `removed`.
     */
    private IStatus processVersionRemoval(Version aVersion,
            SortedSet<ThirdPartyLibraryVersion> inUse,
            SortedSet<ThirdPartyLibraryVersion> unused,
            SortedSet<ThirdPartyLibraryVersion> removed) {
        ThirdPartyLibraryVersion matchedInUse = match(inUse, aVersion);
        if (matchedInUse != null) {
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Version [" + aVersion
                            + "] is in use and can not be removed");
        }
        ThirdPartyLibraryVersion matched = match(unused, aVersion);
        if (matched == null) {
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Version ["
                    + aVersion + "] is not present in the system");
        }
        removed.add(matched);
        return Status.OK_STATUS;
    }

    /**
     * Adds to `removed` the first `unused.size() - numberToKeep` entries, in the sorted set's
     * iteration order. Example: 5 unused and keep 2 gives numberToRemove = 3, so the first three
     * entries are added and the last two stay in `unused`.
     */
    private IStatus processUnusedRemoval(int numberToKeep,
            SortedSet<ThirdPartyLibraryVersion> unused,
            SortedSet<ThirdPartyLibraryVersion> removed) {
        // The caller passes only positive keep counts, so whenever this check fails numberToRemove
        // is at least 1 and the decrement-to-zero break below is reached.
        if (numberToKeep >= unused.size()) {
            return new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                    "Currently ["
                            + unused.size()
                            + "] versions are unused which is less than or equal to the requested number of ["
                            + numberToKeep + "]; no versions will be removed");
        }
        int numberToRemove = unused.size() - numberToKeep;
        Iterator<ThirdPartyLibraryVersion> iter = unused.iterator();
        while (iter.hasNext()) {
            ThirdPartyLibraryVersion version = iter.next();
            removed.add(version);
            if (--numberToRemove == 0) {
                break;
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Linear scan that returns the first entry whose OSGi Version equals the requested one, or
     * null.
     */
    private ThirdPartyLibraryVersion match(
            SortedSet<ThirdPartyLibraryVersion> versions, Version aVersion) {
        Iterator<ThirdPartyLibraryVersion> iter = versions.iterator();
        while (iter.hasNext()) {
            ThirdPartyLibraryVersion version = iter.next();
            if (version.getVersion().equals(aVersion)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Keeps only the version numbers; two entries with equal versions collapse into one element of
     * the result.
     */
    private SortedSet<Version> extractVersions(
            SortedSet<ThirdPartyLibraryVersion> versions) {
        SortedSet<Version> result = new TreeSet<Version>();
        Iterator<ThirdPartyLibraryVersion> iter = versions.iterator();
        while (iter.hasNext()) {
            ThirdPartyLibraryVersion version = iter.next();
            result.add(version.getVersion());
        }
        return result;
    }

    /**
     * Generates and dispatches an alert for a completed deletion.
     */
    protected void sendDeleteAlert(String aMessage) {
        // Start and stop times are both the current time, because the alert records an event that
        // is already finished.
        Alert alert = new Alert();
        alert.setId(Alert.assignNextID());
        alert.setStartedAt(System.currentTimeMillis());
        alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, aMessage));
        alert.setStoppedAt(System.currentTimeMillis());

        AlertEvent alertEvent = new AlertEvent();
        alertEvent.setAlert(alert);

        EventsService.getInstance().publish(alertEvent);
    }

    /**
     * Resolves `<data dir>/third-party/<id>/<version>`; returns null, after logging a warning,
     * when the data directory system property is missing.
     */
    private static File getLibraryTarget(ThirdPartyLibraryVersion aVersion) {
        String dataDir = System
                .getProperty("com.privavik.pulse.server.delivery.data.dir");
        if (dataDir == null) {
            Logger.getLogger(AdminLoginService.class.getName()).log(
                    Level.WARNING,
                    "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
            return null;
        }

        return new File(dataDir, "third-party/" + aVersion.getId() + "/"
                + aVersion.getVersion());
    }

    /**
     * Requires the AUTHORIZE_API_USAGE restriction, which
     * `APITokenService.authenticateAPIViaToken` places on keys it issues.
     */
    @Override
    protected ClientAuthorization getAuthorization(
            APIRemoveLibraryVersionsRequest request,
            AuthenticationKey authenticationKey) {
        return authenticationKey
                .isAuthorized(
                        AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE,
                        request);
    }
}
