/*
 * Finalizes a pack upload by moving the staged temp directory for a pack ID and version into its
 * target directory, then refreshing model state and notifying other components. invoke refuses
 * when the temp directory is missing (code 2) or when the target exists without a repair marker
 * (code 3). Otherwise it tries a rename, falls back to copy-and-delete, and returns code 4 if the
 * copy errors. A finally block removes any temp directory that remains. Only a completed move goes
 * on to update packs, post the addition event, schedule the impacted-packages, optimizer and
 * marketplace-index jobs, and publish an info alert. marshalUTF8 replies with a short plain-text
 * status instead of the serialized response.
 */
package com.privavik.pulse.server.delivery.ws.pack;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionResponse;
import com.privavik.pulse.server.delivery.api.event.PackVersionAdditionEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.EclipseTargetsService;
import com.privavik.pulse.server.delivery.ws.SoftwarePackInstallWebService;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceSearchIndexUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteOptimizer;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.DetermineImpactedPackagesJob;

import java.io.File;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Web service to finalize the addition of a software pack. By moving the
 * directory out of the temp directory it will be visible to installation clients.
 */
public class FinalizeSoftwarePackAdditionService
        extends
        SoftwarePackInstallWebService<FinalizeSoftwarePackAdditionRequest, FinalizeSoftwarePackAdditionResponse> {

    private static final long serialVersionUID = 5104882494734438735L;

    public FinalizeSoftwarePackAdditionService() {
        super(FinalizeSoftwarePackAdditionRequest.class);
    }

    /**
     * Each early return still runs the finally cleanup and skips everything after it, so a
     * rejected request neither updates packs nor sends events.
     */
    @Override
    protected FinalizeSoftwarePackAdditionResponse invoke(FinalizeSoftwarePackAdditionRequest request)
            throws Exception {
        FinalizeSoftwarePackAdditionResponse response = new FinalizeSoftwarePackAdditionResponse();
        // Resolved outside the try so that the finally block can delete it whatever happens
        // inside.
        File tempDirectory = getSoftwarePackTempDirectory(request.getPackID(),
                request.getPackVersion());
        try {
            File targetDirectory = getSoftwarePackTargetDirectory(request.getPackID(),
                    request.getPackVersion());
            // With no staged content there is nothing to move, so the request fails with code 2.
            if (!tempDirectory.exists()) {
                response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 2,
                        "The work directory [" + tempDirectory.getAbsolutePath()
                                + "] for Software Pack [" + request.getPackID()
                                + "] could not be found.", null));
                return response;
            } else {
                boolean installOK = true;
                // An existing target is replaced only when it holds a ".repair" marker file.
                // Otherwise the status becomes error code 3 and the request returns without
                // moving anything.
                if (targetDirectory.exists()) {
                    File repairFlag = new File(targetDirectory, ".repair");
                    installOK = repairFlag.exists();
                    if (installOK) {
                        // The old target is removed completely before the move, so the rename
                        // below has a free destination and no stale files mix with the new
                        // content.
                        PlatformServices.getInstance().deleteAll(targetDirectory,
                                new NullProgressMonitor());
                    } else {
                        response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 3,
                                "The target directory [" + targetDirectory.getAbsolutePath()
                                        + "] for Software Pack [" + request.getPackID()
                                        + "] already exists.", null));
                        return response;
                    }
                }

                if (installOK) {
                    // move the temp directory to the final location
                    targetDirectory.getParentFile().mkdirs();

                    boolean copySuccessful = false;
                    // retry the move, allowing up to 20 seconds for completion
                    int count = 8;
                    // With count starting at 8, the loop makes at most 8 rename attempts and
                    // sleeps 2500 ms after each failed one: 8 × 2.5 s = 20 s, including a sleep
                    // after the last failure.
                    while (count-- > 0) {
                        if (tempDirectory.renameTo(targetDirectory)) {
                            response.setStatus(Status.OK_STATUS);
                            copySuccessful = true;
                            break;
                        }
                        Thread.sleep(2500);
                    }

                    // When every rename failed, the contents are copied instead, and the temp
                    // directory is deleted whatever the copy result was.
                    if (!copySuccessful) {
                        // move did not succeed: do a full copy
                        IStatus result = PlatformServices.getInstance().copyAll(tempDirectory,
                                targetDirectory, null, new NullProgressMonitor());
                        // A failed delete is only logged; it does not change the response status.
                        if (!PlatformServices.getInstance().deleteAll(tempDirectory,
                                new NullProgressMonitor())) {
                            DeliveryLog.io()
                                    .log(Level.SEVERE,
                                            "Could not delete temporary directory ["
                                                    + tempDirectory.getAbsolutePath()
                                                    + "]; to conserve hard drive space, please attempt to delete this directory by hand.");
                        }

                        // A copy error fails the request with code 4. Any copy result below ERROR
                        // severity is treated as success.
                        if (result.matches(IStatus.ERROR)) {
                            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 4,
                                    "Could not rename the temp directory ["
                                            + tempDirectory.getAbsolutePath()
                                            + "] to the target directory ["
                                            + targetDirectory.getAbsolutePath()
                                            + "] for Software Pack [" + request.getPackID()
                                            + "]; incoming directory contents appears to be locked.",
                                    null));
                            return response;
                        } else
                            response.setStatus(Status.OK_STATUS);
                    }

                    // Reached only after a successful rename or copy, so the optimizer always
                    // works on the final directory.
                    DeliverySiteOptimizer.getInstance().scheduleFor(targetDirectory);
                }
            }
        } finally {
            // ensure temp directory cleanup
            if (tempDirectory.exists()) {
                // After a successful rename the temp directory no longer exists and this does
                // nothing. After a failure or early return, it removes the leftover upload.
                PlatformServices.getInstance().deleteAll(tempDirectory,
                        new NullProgressMonitor());
            }
        }
        // Catching Throwable keeps a pack-update failure from failing a move that has already
        // completed; the failure is only logged as a warning.
        try {
            new UpdatePackService().updatePacks();
        } catch( Throwable e ) {
            DeliveryLog.admin().log(Level.WARNING, "Unable to update packs", e);
        }
        
        // send pack installation events now the pack is ready
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        // Declared outside the try because the marketplace and alert steps below use it after the
        // transaction block.
        SoftwarePackVersion packVersion;
        try {
            // Pack versions are looked up by a key of the form "<packID>/v<version>", e.g. pack
            // "tools" version "2.1" gives "tools/v2.1".
            packVersion = tx
                    .getImmutable(SoftwarePackVersion.class, request.getPackID() + "/v"
                            + request.getPackVersion());

            // impacted model types; by default only pack-related objects, eclipse-discovery
            // also impacts the system-config
            String[] impactedModels = { "packs" };
            // Only this pack ID also stores the current Eclipse targets on the server runtime and
            // adds "system-config" to the impacted models.
            if (request.getPackID().equals("eclipse-discovery")) {
                // update the model, adding the eclipse targets to the server object
                ServerRuntime serverRuntime = tx.getImmutable(ServerRuntime.class, null);
                serverRuntime.setEclipseTargets(EclipseTargetsService.getEclipseTargets());
                tx.saveImmutable(serverRuntime);

                // update models
                impactedModels = new String[] { "packs", "system-config" };
            }

            // invalidate the cache so updates to the model are visible
            ModelCache.getInstance().clearCache();

            // spread the installation of this pack to load any packagers
            RuntimeEventBus.getInstance().postPackVersionAddition(new PackVersionAdditionEvent(packVersion));
        
            // determine the packages impacted by this pack
            new DetermineImpactedPackagesJob(packVersion, tx, impactedModels).schedule();
        } catch (Exception e) {
            // the job unlocks the transaction it is handed; one that never reached it is
            // unlocked here
            tx.unlock();
            // Rethrown after unlocking, so the caller sees the original failure.
            throw e;
        }

        // do we have a marketplace listing to add to the search index?
        if (packVersion.getExposedSoftware() != null) {
            // Indexing runs as a separate job, so the response does not wait for the marketplace
            // search index.
            new UpdateMarketplaceIndexJob(packVersion).schedule();
            
        }

        // if we have a successful install, send an alert message to the portal
        if (Status.OK_STATUS.equals(response.getStatus())) {
            // Only a successful install produces an alert. Every path that reaches this point set
            // OK_STATUS.
            StringBuffer message= new StringBuffer();
            message.append("Pack [");

            // Uses the branding title when branding exists, otherwise the pack ID.
            message.append(packVersion.getBranding()==null?packVersion.getId():packVersion.getBranding().getTitle());
            // Uses the branding version when it is set, otherwise the pack version. For example,
            // with no branding, ID "tools" and version 2.1, the message reads "Pack [tools 2.1]
            // has been installed".
            message.append(" ").append(packVersion.getBranding()==null || packVersion.getBranding().getVersion()==null? packVersion.getVersion():packVersion.getBranding().getVersion());
            message.append("] has been installed");

            sendInstallAlert(message.toString());
        }
        
        return response;
    }

    /**
     * Builds an INFO alert whose start and stop times are both taken now, marking it as an instant
     * event, and publishes it through the shared EventsService.
     */
    protected void sendInstallAlert(String text) {
        Alert alert= new Alert();
        alert.setId(Alert.assignNextID());
        alert.setStartedAt(System.currentTimeMillis());
        alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, text));
        alert.setStoppedAt(System.currentTimeMillis());
        
        AlertEvent alertEvent= new AlertEvent();
        alertEvent.setAlert(alert);
        EventsService.getInstance().publish(alertEvent);
    }

    /**
     * An error status gives "ERROR|<code>", a newline, then the message and a newline. For
     * example, code 3 yields "ERROR|3" followed by the "already exists" text. Any other severity,
     * including warnings, gives just "OK" with no newline.
     */
    @Override
    public void marshalUTF8(Object response, Writer writer) throws DeliverySerializationException,
            UnsupportedEncodingException {
        // the status is written manually as plain text instead of serializing the response
        PrintWriter pw = new PrintWriter(writer);
        IStatus status = ((FinalizeSoftwarePackAdditionResponse) response).getStatus();
        if (status.matches(IStatus.ERROR)) {
            pw.print("ERROR|");
            pw.println(String.valueOf(status.getCode()));
            pw.println(status.getMessage());
        } else {
            pw.print("OK");
        }
        // Flushes but does not close, leaving the caller's writer open.
        pw.flush();
    }

    /**
     * Job that adds the installed pack version, captured at construction, to the marketplace
     * search index, always reporting OK.
     */
    private static class UpdateMarketplaceIndexJob extends Job {
        private final SoftwarePackVersion pack;
        public UpdateMarketplaceIndexJob(SoftwarePackVersion pack) {
            super("update market place index");
            this.pack= pack;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            MarketplaceSearchIndexUtil.updateIndexSoftwarePackInstall(pack);
            return Status.OK_STATUS;
        }
        
    }
}
