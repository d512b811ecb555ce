/*
 * Runs the resolve stage of a package promotion. It clears the work and target directories, builds
 * a PackageResolution over a dependency provider decorated with the promotion, calculates
 * requirements and resolves them, then prepares bundled site artifacts and availability data on
 * the promotion. Each outcome goes through notifyResult, which stores the status on the promotion
 * and the alert event and pushes it to the portal; outcomes include success, a deleted or
 * unexposed package, requirement or resolve errors, and caught failures. calculateRequirements
 * must run before the exposure check and postResolveProcess, because it fills the accessPolicy and
 * securityPolicy fields they read. On every exit, the finally block of doResolve writes
 * promotion.xml when a promotion is present, schedules an artifacts rescan and flushes the portal
 * caches.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.build.PackageBuildService;
import com.privavik.pulse.common.delivery.installer.resolve.IDEPackageResolutionService;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionVersion;
import com.privavik.pulse.common.delivery.installer.resolve.RCPPackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;

/**
 * Holds the state of one resolve run; doResolve is the entry point, and the policy and resolution
 * fields are filled only as it proceeds.
 */
@SuppressWarnings("restriction")
public class PackageResolvePhase {

    /**
     * Set by calculateRequirements from the package's access policy id; read by the exposure check
     * in doResolve and by postResolveProcess for the availability flags.
     */
    protected AccessPolicy accessPolicy;
    /**
     * Set by calculateRequirements, or looked up by processInvalidPackage when a deleted package
     * returns before requirements are calculated.
     */
    protected SecurityPolicy securityPolicy;
    /**
     * Created in step 2 of doResolve and shared by the requirements, resolution and build
     * services; null before that.
     */
    protected PackageResolution resolution;
    protected final File workingDirectory;
    /**
     * Emptied at the start of doResolve; later receives the site folder of bundled artifacts and
     * promotion.xml.
     */
    protected File targetDirectory;
    protected final DeliveryPackage deliveryPackage;
    /**
     * Receives status, availability, sources, build URIs and artifacts as the phase runs, and is
     * handed back through getPromotion.
     */
    protected PackagePromotion promotion;
    protected final ModelTransaction transaction;
    /**
     * May be null; every alert update in notifyResult is guarded by a null check on it.
     */
    protected final AlertEvent event;

    public PackageResolvePhase(AlertEvent event, File workingDirectory,
            File targetDirectory, final DeliveryPackage deliveryPackage,
            ModelTransaction transaction, PackagePromotion promotion) {
        this.event = event;
        this.workingDirectory = workingDirectory;
        this.targetDirectory = targetDirectory;
        this.deliveryPackage = deliveryPackage;
        this.transaction = transaction;
        this.promotion = promotion;
    }

    /**
     * Returns an error status from the first failing stage, an INFO status for a deleted or
     * unexposed package, and otherwise the status notifyResult stored on the promotion.
     * Cancellation found by the outer checks escapes as OperationCanceledException, but the
     * finally block still runs. The progress ticks handed out across the phase add up to 100: 15
     * and 15 for the deletes, 20 for requirements, 48 for the resolve and 2 for installer
     * initialization.
     */
    protected IStatus doResolve(final SubMonitor monitor) {
        try {
            // Checked before each costly step, so a cancel request stops the run before more files
            // are deleted or computed.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            // Step 1: Clean up the working/build directories.
            PlatformServices.getInstance().deleteAll(workingDirectory,
                    monitor.newChild(15));

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            PlatformServices.getInstance().deleteAll(targetDirectory,
                    monitor.newChild(15));

            // Step 2: Create the resolution + create the build context.
            final BuildContext context = new BuildContext(workingDirectory);

            // The factory method is protected, so a subclass can supply a different provider.
            final PackagePromoteDependencyProvider provider = createPackageDependencyProvider();
            // Attached before the PackageResolution is created from this provider;
            // PromoteDecorator simply returns the promotion from getValue.
            provider.addDependencyDecorator(new PromoteDecorator(promotion));
            resolution = new PackageResolution(deliveryPackage, context,
                    provider);

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            // Step 3: Create the mirror provider and calculate the requirements
            final ServerMirrorURIProvider mirrorProvider = new ServerMirrorURIProvider(
                    System.getProperty("com.privavik.pulse.server.delivery.data.dir"));

            // A deleted package skips requirement calculation entirely, so processInvalidPackage
            // has to look up the security policy itself, because the field is still null here.
            if (deliveryPackage.isDeleted()) {
                return processInvalidPackage();
            }

            try {
                // Errors of any severity stop the phase here, unlike step 4, which stops only on
                // ERROR entries. For example, a list holding only warnings still returns here as a
                // WARNING MultiStatus, which notifyResult records without changing the alert's
                // status.
                calculateRequirements(mirrorProvider, monitor);
                if (!resolution.getErrors().isEmpty()) {
                    final List<IStatus> errorList = resolution.getErrors();
                    final IStatus multiStatus = new MultiStatus(
                            Activator.PLUGIN_ID,
                            42,
                            (errorList.toArray(new IStatus[errorList
                                    .size()])),
                            "Requirements could not be satisfied for "
                                    + deliveryPackage.getBranding().getTitle(),
                            null);
                    notifyResult(multiStatus);

                    return multiStatus;
                }
            } catch (OperationCanceledException e) {
                Status status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Reading of expected objects for "
                                + deliveryPackage.getBranding().getTitle()
                                + " canceled due to inbound promotion", e);
                IStatus result = DeliveryErrorService.getDefault().handle(
                        IStatus.ERROR, 0, status.getMessage(),
                        status.getException());
                notifyResult(result);
                return status;
            } catch (Exception e) {
                Status status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "An unexpected error occured while calculating requirements for "
                                + deliveryPackage.getBranding().getTitle(), e);
                IStatus result = DeliveryErrorService.getDefault().handle(
                        IStatus.ERROR, 0, status.getMessage(),
                        status.getException());
                notifyResult(result);
                return status;
            }

            // package not exposed, no point to resolve
            if (!accessPolicy.isExposed()) {
                // Reached only after calculateRequirements, so securityPolicy is already set
                // unless the provider returned null for it.
                return processInvalidPackage();
            }

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            try {
                // Step 4: Resolve the requirements so we can build the extended
                // graph. We cannot proceed with a broken resolve.
                resolvePackage(mirrorProvider, monitor);

                // Only ERROR-severity entries fail the resolve. For example, a list of one WARNING
                // and one ERROR yields a MultiStatus holding just the ERROR, while a list of
                // warnings alone lets the phase continue.
                if (resolution.getErrors() != null
                        && !resolution.getErrors().isEmpty()) {
                    final List<IStatus> errorList = new ArrayList<IStatus>();
                    for (final IStatus status : (List<IStatus>) (List) resolution.getErrors()) {
                        if (status.matches(IStatus.ERROR)) {
                            errorList.add(status);
                        }
                    }
                    if (!errorList.isEmpty()) {
                        IStatus status = new MultiStatus(
                                Activator.PLUGIN_ID, 0,
                                (errorList
                                        .toArray(new IStatus[errorList.size()])),
                                "Package "
                                        + deliveryPackage.getBranding()
                                                .getTitle()
                                        + " could not be resolved", null);

                        // This path reports through the ADMIN error kind rather than the plain
                        // handle overload used by the other failure paths.
                        IStatus result = DeliveryErrorService.getDefault()
                                .handle(status, DeliveryErrorService.ErrorKind.ADMIN);
                        notifyResult(result);
                        // The failure is also recorded on the promotion and the alert by
                        // notifyResult, and the error is returned to the caller.
                        return status;
                    }
                }

                // Cleared only after a resolve with no errors; processInvalidPackage clears it as
                // well on the deleted and unexposed paths.
                promotion.setSecurity(null);

                postResolveProcess(monitor, mirrorProvider);
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Throwable e) {
                final IStatus status = new Status(IStatus.ERROR,
                        Activator.PLUGIN_ID,
                        "Unable to resolve requirements for "
                                + deliveryPackage.getBranding().getTitle(), e);
                final IStatus result = DeliveryErrorService.getDefault()
                        .handle(IStatus.ERROR, 0, status.getMessage(),
                                status.getException());
                notifyResult(result);

                return status;
            }

            // Sources come from the first requirements version in iteration order; when there are
            // none, only a warning is logged and the promotion's sources are left as they were.
            if (!resolution.getRequirements().isEmpty()) {
                promotion.setSources(resolution
                        .getRequirements().iterator().next().getSources());
            } else {
                DeliveryLog
                        .io()
                        .log(Level.WARNING,
                                "Expected to find sources on the requirements but not found for package "
                                        + promotion.getPackageID());
            }
            // This phase does not build installers; PromoteIDEPackageJob queues a separate
            // PackageBuildPhaseJob afterwards when building is requested.
            promotion.setInstallersBuilt(false);
            // Stores OK on the promotion, and that status is what doResolve returns at its end.
            notifyResult(Status.OK_STATUS);

        }
        finally
        {
           // Failures here are only logged, so a failed write or cache flush never replaces the
           // status or exception already leaving doResolve.
           try {
               if (promotion != null) {
                   // finalizePromotion runs before the marshalling, so the finish time, when it is
                   // set, is included in promotion.xml.
                   finalizePromotion();
                   DeliveryMarshaller
                       .getInstance()
                       .marshalToFile(promotion,
                                    new File(targetDirectory, "promotion.xml"));
               }
               notifyClients();

               // flush the caches used by the portal
               ModelCache.getInstance().clearCache();
               PackageUpdatesCache.getInstance().flushCacheForPackage(promotion.getPackageID());
           } catch (Exception e) {
               Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot write the promotion to disk", e);
           }
           
           // Runs on every exit, including early returns and cancellation.
           monitor.done();
        }
        // Reached only on the success path; every other path returns or throws inside the try.
        return promotion.getStatus();
    }

    protected PackagePromoteDependencyProvider createPackageDependencyProvider() {
        return new PackagePromoteDependencyProvider(transaction);
    }

    /**
     * Only schedules the job; the rescan of artifacts runs later on its own.
     */
    protected void notifyClients() {
        // Notify all clients of changes
        new ScanAndPublishJob(null, new String[] {
                "artifacts" }).schedule();
    }

    /**
     * Only a status matching ERROR withholds the finish time. An INFO status from a deleted
     * package or a WARNING status still gets one, while a MultiStatus holding an error child
     * matches ERROR and is skipped.
     */
    protected void finalizePromotion() {
        // Step 8: Finish data and save the results
        if (!promotion.getStatus().matches( IStatus.ERROR )) {
            promotion.setPromotionFinishedAt(System.currentTimeMillis());            
        }
       
    }

    /**
     * Prepares the build service, writes bundled delivery packages into target/site, copies
     * availability flags from the access policy, and records build URIs and one META_SITE artifact
     * entry per file produced. It relies on calculateRequirements having set accessPolicy and on a
     * resolve that ended without errors.
     */
    protected void postResolveProcess(final SubMonitor monitor,
            IMirrorURIProvider mirrorProvider) throws Exception {
        // Step 6: Create the build directory
        final PackageBuild build = new PackageBuild(resolution);
        PackageBuildService service = new PackageBuildService(build,
                resolution, mirrorProvider);

        // Takes the last entry of the resolutions to locate the standard installer descriptor
        // under extensions/installer.
        PackageResolutionVersion commonResoVersion = resolution
                .getResolutions().last();

        final File localInstaller = commonResoVersion
                .getVersion()
                .getContentProvider()
                .getFileFor(
                        "extensions/installer/installer.xml");

        // The package's own installer.xml is looked up alongside the one from the resolved
        // version, and both are passed to service.initialize.
        final File customInstaller = resolution.getDeliveryPackage()
                .getContentProvider().getFileFor("installer.xml");

        // Step 7: Create the bundled delivery packages
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // Created before createBundledDeliveryPackage writes artifacts into it.
        File artifactsDirectory = new File(targetDirectory, "site");
        artifactsDirectory.mkdirs();
        service.initialize(localInstaller, customInstaller,
                monitor.newChild(2));

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // The returned names are resolved against artifactsDirectory below to build one artifact
        // entry each, and the same folder is then registered with the service as its prebuilt
        // package location.
        Set<String> artifacts = service.createBundledDeliveryPackage(artifactsDirectory);
        service.setPrebuiltBundledPackageDirectory(artifactsDirectory);

        // The three availability flags copy the access policy one to one.
        promotion.getAvailability().setAvailableOnPortal( accessPolicy.hasAvailableOnPortal());
        promotion.getAvailability().setOnlineInstaller(
            accessPolicy.hasOnlineInstaller());
        promotion.getAvailability().setOfflineInstaller(
            accessPolicy.hasOfflineInstaller());
        
        // showSms is set when at least one of online/offline access is on
        promotion.setShowSms( accessPolicy.hasOfflineInstaller()
        		|| accessPolicy.hasOnlineInstaller() );
        
        
        // Build URIs come from the first requirements version only and include only artifact
        // repositories; they are gathered in a HashSet, so entries equal as URIValue collapse into
        // one.
        if (!resolution.getRequirements().isEmpty()) {
            PackageRequirementsVersion requirements = resolution.getRequirements().iterator().next();
            Set<URIValue> buildUris = new HashSet<URIValue>();
            for(RepositoryURI uri : requirements.getURIs()) {
            	if (uri.isArtifact()) {
            		// toUnencodedString keeps the URI in readable form, for example with a space
            		// where the encoded form has %20.
            		buildUris.add( new URIValue( URIUtil.toUnencodedString(uri.getUriForResolutionAndBuild())));
            	}                    	
            }
            promotion.setBuildURIs(buildUris);
        }
        
        // update artifacts
        for (String artifactName : artifacts) {
        	// For an artifact named a.jar, the entry records the file name site/a.jar, the file's
        	// length in bytes and its binary signature, and is typed META_SITE.
        	File artifactFile = new File( artifactsDirectory, artifactName );
			PackagePromotionArtifact a = new PackagePromotionArtifact();
			a.setFileName("site/"+artifactName);  
			a.setFileSize( artifactFile.length() );
			a.setChecksum( BinarySignatureService.calculateBinarySignature(artifactFile) );
			a.setType(PackagePromotionArtifact.ArtifactType.META_SITE);
			promotion.getArtifacts().add(a);
		}
    }

    /**
     * Resolves against the repositories with IDEPackageResolutionService and the target directory,
     * using the largest share of the monitor, 48 ticks; doResolve then inspects
     * resolution.getErrors() for failures.
     */
    protected void resolvePackage(final IMirrorURIProvider mirrorProvider,
            final SubMonitor monitor) {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        PackageResolutionService resolutionService = new IDEPackageResolutionService(
                resolution, targetDirectory, mirrorProvider);

        resolutionService.resolveRequirements(monitor.newChild(48));
    }

    /**
     * Marks the promotion's package as deleted and returns an INFO status; the deny-use flag is
     * added only when the security policy denies use on expiration.
     */
    protected IStatus processInvalidPackage() {
        Status result;
        // Needed when the package was found deleted before calculateRequirements ran, because that
        // method is what normally sets the field.
        if (securityPolicy == null) {
            securityPolicy = resolution
                    .getPackageDependencyProvider()
                    .getSecurityPolicy(
                            resolution.getDeliveryPackage().getPolicies()
                                    .getSecurityPolicy().getId());
        }

        if (securityPolicy != null
                && securityPolicy.hasOnExpiration()
                && securityPolicy.getOnExpiration().hasDenyUse()) {
            promotion.setExpiredDenyUse(true);
            promotion.setPackageDeleted(true);
            result = new Status(IStatus.INFO, Activator.PLUGIN_ID,
                    "Package is no longer available for usage");
        } else {
            promotion.setPackageDeleted(true);
            result = new Status(IStatus.INFO, Activator.PLUGIN_ID,
                    "Package is no longer visible to users");
        }
        // Cleared in both branches, so promotion.xml carries no artifact, availability or security
        // data for the package.
        promotion.setArtifacts(null);
        promotion.setAvailability(null);
        promotion.setSecurity(null);

        // With INFO severity, notifyResult puts this message on the alert unchanged.
        notifyResult(result);

        return result;
    }

    /**
     * Picks the requirements service, loads the referenced packs through the transaction, reads
     * the access and security policies into fields, and then determines requirements with 20
     * ticks. Its cancel checks throw OperationCanceledException, which doResolve turns into an
     * error status.
     */
    protected void calculateRequirements(IMirrorURIProvider uriProvider,
            SubMonitor monitor) throws Exception {
        PackageRequirementsService requirementsService;
        // The RCP service is used only when an RCP product is enabled and its mode is anything but
        // PACKAGE; a product in PACKAGE mode falls back to the plain service.
        if (deliveryPackage.isRCPProductEnabled()
                && (deliveryPackage.getRCPProduct().getProductMode() != DeliveryPackageRCPProductMode.PACKAGE)) {
            requirementsService = new RCPPackageRequirementsService(
                    resolution, uriProvider, getServerRuntime());
        } else {
            requirementsService = new PackageRequirementsService(resolution,
                    uriProvider, getServerRuntime());
        }

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // Force population of all objects so they are there for calculations
        SoftwarePack pack = transaction.getComposite(SoftwarePack.class,
                deliveryPackage.getPrimaryPack().getId());

        // Attaches the loaded primary pack composite to the package.
        deliveryPackage.setPrimaryPackReference(pack);

        // Each secondary pack is loaded through the transaction in turn, with a cancel check
        // before each one.
        if (deliveryPackage.getSecondaryPacks() != null) {
            for (DeliveryPackageReferencedPack secPack : (SortedSet<DeliveryPackageReferencedPack>) (SortedSet) deliveryPackage.getSecondaryPacks()) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                pack = transaction.getComposite(SoftwarePack.class,
                        secPack.getId());
            }
        }

        // Both policy fields are read later by doResolve, postResolveProcess and
        // processInvalidPackage, so this method must run before those steps.
        accessPolicy = resolution
                .getPackageDependencyProvider()
                .getAccessPolicy(
                        resolution.getDeliveryPackage().getPolicies()
                                .getAccessPolicy().getId());
        securityPolicy = resolution
                .getPackageDependencyProvider()
                .getSecurityPolicy(
                        resolution.getDeliveryPackage().getPolicies()
                                .getSecurityPolicy().getId());

        // The marketplace is fetched only when one is set and not disabled.
        if (deliveryPackage.getMarketplace() != null
                && !deliveryPackage.getMarketplace().hasDisabled()) {
            resolution
                    .getPackageDependencyProvider()
                    .getMarketplace(
                            deliveryPackage.getMarketplace()
                                    .getMarketplaceId());
        }

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // here we rebuild the graph
        requirementsService.determineRequirements(monitor.newChild(20));

    }

    /**
     * Opens a separate ModelTransaction just for this read and unlocks it in finally on every
     * path. A failure is logged and yields null, which is passed on to the requirements service.
     */
    private ServerRuntime getServerRuntime() {
        ModelTransaction transaction = new ModelTransaction();
        try {
            return transaction.getImmutable(ServerRuntime.class, null);
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE, "Can not get server runtime", e);
            return null;
        } finally {
            transaction.unlock();
        }
    }

    /**
     * Stores the status on the promotion. When an event exists, it also stamps the alert's stop
     * time, sets an alert status by severity, publishes the event and wakes a waiter. INFO passes
     * through and CANCEL becomes an INFO cancel message. ERROR triggers an empty failed-promote
     * commit and a wrapping MultiStatus. OK or null becomes a success message, and WARNING leaves
     * the alert status untouched.
     */
    protected void notifyResult(final IStatus status) {
        // notify caller and the promotion
        if (promotion != null) {
            promotion.setStatus(status);
        }
        if (event != null) {
            event.getAlert().setStoppedAt(System.currentTimeMillis());
        }

        // matches tests severity bits, so OK, with severity 0, never matches INFO and falls
        // through to the later branches.
        if (status != null && status.matches(IStatus.INFO)) {
            if (event != null) {
                event.getAlert().setStatus(status);
            }
        } else if (status != null && !status.isOK()) {
            if (status.matches(IStatus.CANCEL)) {
                if (event != null) {
                    event.getAlert().setStatus(
                            new Status(IStatus.INFO, Activator.PLUGIN_ID,
                                    "Promotion of "
                                            + deliveryPackage.getBranding()
                                                    .getTitle()
                                            + " canceled due to other promotion"));
                }
            } else if (status.matches(IStatus.ERROR)) {
                // Send an empty commit recording that the promote has failed
                
            	final CommitRequest commitPackage = new CommitRequest();
                // The commit goes in as user system, with the status message as its comment and
                // EMPTY_PROVIDER as its stream provider, under metavc/packages/<package id>.
                commitPackage.setAuthentication( new AuthenticationKey() );
                commitPackage.getAuthentication().setUser("system");
                commitPackage.setComment("Failed promote: "
                        + status.getMessage());
                // this string value should be an invalid version
                commitPackage.setCurrentVersion("0.0.0");
                commitPackage.setDirectoryPath("metavc/packages/"
                        + deliveryPackage.getId());
                commitPackage
                        .setStreamProvider(PackagePromoteDependencyProvider.EMPTY_PROVIDER);
                // A failed commit does not stop the alert update that follows.
                try {
                    CommitService commitService = new CommitService(false);
                    commitService.invokeAuthenticated(commitPackage);
                } catch (Exception e) {
                    DeliveryLog
                            .io()
                            .log(Level.WARNING,
                                    "Unable to auto-commit promoted package to indicate promotion should be available again",
                                    e);
                    // just making sure it doesn't go out of here
                }

                if (event != null) {
                    // Progress is set to 1.0, so the alert shows as finished although the
                    // promotion failed.
                    event.getAlert().setProgress(1.0);

                    final IStatus multStatus = new MultiStatus(
                            Activator.PLUGIN_ID, 0, new IStatus[] { status },
                            "Error promoting "
                                    + deliveryPackage.getBranding().getTitle(),
                            null);

                    event.getAlert().setStatus(multStatus);
                }
            }
        } else {
            if (event != null) {
                event.getAlert().setStatus(
                        new Status(
                                IStatus.INFO,
                                Activator.PLUGIN_ID,
                                "Successfully promoted "
                                        + deliveryPackage.getBranding()
                                                .getTitle()) );
            }
        }

        if (event != null) {
            // send the events to the portal
            EventsService.getInstance().update(event);
        }

        // wake up threads waiting on the alert
        if (event != null) {
        	final Alert alert = event.getAlert();
			// notify must be called while holding the alert's monitor; it wakes one thread waiting
			// on that alert, if any.
			synchronized (alert) {
				try {
					alert.notify(); 
				} catch (Exception e) {
					DeliveryLog.io().log(Level.WARNING, "Error while notifiyig waiting secondary promotes", e);
				}
			}
        }
        
    }

    /**
     * Returns the same promotion instance this phase has been updating.
     */
    public PackagePromotion getPromotion() {
        return promotion;
    }

}
