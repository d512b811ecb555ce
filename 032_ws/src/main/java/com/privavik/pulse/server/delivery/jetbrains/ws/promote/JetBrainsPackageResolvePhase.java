/*
 * Promotes a JetBrains delivery package on the server. It empties the working and target
 * directories, works out and resolves the package's requirements against a mirror, and checks that
 * the referenced pack has its per-OS installer folders. It then builds the bundled site, a runtime
 * plugin zip and per-OS patch artifacts in a p2 artifact repository, and records the outcome on a
 * PackagePromotion. doResolve drives every other method and must run first, because it creates the
 * PackageResolution that the rest read through the resolution field. calculateRequirements fills
 * the accessPolicy and securityPolicy fields that postResolveProcess and processInvalidPackage
 * read later. Outcomes are passed to notifyResult, which updates the promotion status and the
 * optional alert event, and doResolve's finally block then writes the promotion to promotion.xml.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.build.PackageBuildService;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageTargetPlatform;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.jetbrains.ws.patch.AbstractPatchDiffWorker;
import com.privavik.pulse.server.delivery.jetbrains.ws.patch.JetBrainsPatchSoftwareOperationKind;
import com.privavik.pulse.server.delivery.jetbrains.ws.patch.JetBrainsSoftwarePatchOperation;
import com.privavik.pulse.server.delivery.jetbrains.ws.plugin.JetBrainsRuntimePluginService;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteDependencyProvider;
import com.privavik.pulse.server.delivery.ws.promote.PromoteDecorator;
import com.privavik.pulse.server.delivery.ws.promote.ServerMirrorURIProvider;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.updater.Runner;
import com.intellij.updater.ZipOutputWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Fields are filled in step order during doResolve and read by later steps, so every helper here
 * assumes doResolve has already created the resolution and, where policies are used, that
 * calculateRequirements has run or the lazy lookup in processInvalidPackage has filled them.
 */
public class JetBrainsPackageResolvePhase extends AbstractPatchDiffWorker {

    /**
     * Alert event of this promotion; it may be null, and notifyResult checks it before each use,
     * so a promotion without an event still records its status on the promotion.
     */
    protected final AlertEvent              event;
    protected final DeliveryPackage         deliveryPackage;
    /**
     * Scratch directory handed to the BuildContext and to patch creation; its contents are deleted
     * at the start of doResolve.
     */
    protected final File                    workingDirectory;
    protected final ModelTransaction        transaction;

    /**
     * Output directory for site/, patchsite/, sdc.runtime.zip and promotion.xml. It is emptied at
     * the start of doResolve, and its own name is parsed as an OSGi version when patches are
     * built, so it must be named like a version such as 1.2.3.
     */
    protected File                          targetDirectory;
    /**
     * Created in doResolve from the delivery package, the build context and the dependency
     * provider; it stays null until then, and the other methods reach requirements, errors,
     * resolved versions and the provider through it.
     */
    protected PackageResolution             resolution;

    /**
     * Both policies are looked up in calculateRequirements. securityPolicy may instead be fetched
     * lazily by processInvalidPackage, which runs before calculateRequirements when the package is
     * deleted.
     */
    protected AccessPolicy                  accessPolicy;
    protected SecurityPolicy                securityPolicy;
    /**
     * Collects status, sources, availability, artifacts and build URIs during the run and is
     * marshalled to promotion.xml when doResolve finishes; the finally block skips both finalising
     * and writing when it is null.
     */
    protected PackagePromotion              promotion;

    /**
     * Only stores the inputs; no directories are touched and nothing is resolved until doResolve
     * runs.
     */
    public JetBrainsPackageResolvePhase(AlertEvent event, File workingDirectory, File targetDirectory, DeliveryPackage deliveryPackage, ModelTransaction transaction,
            PackagePromotion promotion) {
        this.event = event;
        this.workingDirectory = workingDirectory;
        this.targetDirectory = targetDirectory;
        this.deliveryPackage = deliveryPackage;
        this.transaction = transaction;
        this.promotion = promotion;
    }

    /**
     * Runs the whole promotion in monitor steps and returns the status that ends it. Early returns
     * for a deleted package, unsatisfied requirements, resolution errors or a pack without
     * installer folders hand back their own status. The finally block still runs on each of these
     * paths, finalising and marshalling the promotion, scheduling the artifact scan and clearing
     * the model cache. A cancel detected outside the requirement step propagates to the caller
     * after that cleanup.
     */
    protected IStatus doResolve(SubMonitor monitor) {
        try {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            // Both directories are wiped before any work, so files from an earlier promotion of
            // the same package cannot end up in the new site or patches; each deletion consumes 10
            // units of the monitor.
            PlatformServices.getInstance().deleteAll(workingDirectory, monitor.newChild(10));

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            PlatformServices.getInstance().deleteAll(targetDirectory, monitor.newChild(10));

            BuildContext buildContext = new BuildContext(workingDirectory);
            PackagePromoteDependencyProvider provider = createPackageDependencyProvider();

            // The decorator built from the promotion is registered on the provider before the
            // PackageResolution receives that provider, so it is in place for every lookup the
            // resolution makes.
            provider.addDependencyDecorator(new PromoteDecorator(promotion));
            resolution = new PackageResolution(deliveryPackage, buildContext, provider);

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            // The mirror is rooted at the directory named by this system property; if the property
            // is unset, System.getProperty returns null and that null is what the mirror provider
            // receives.
            IMirrorURIProvider mirror = new ServerMirrorURIProvider(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));

            // A deleted package skips requirement calculation entirely: processInvalidPackage
            // marks the promotion as deleted and returns an INFO status, and the finally block
            // still writes promotion.xml.
            if (deliveryPackage.isDeleted()) {
                return processInvalidPackage();
            }

            try {
                // calculateRequirements gets 10 units. Any entry it leaves in the resolution's
                // error list, whatever its severity, ends the promotion here; after resolvePackage
                // only ERROR entries do.
                calculateRequirements(mirror, this.targetDirectory, monitor.newChild(10));
                if (!resolution.getErrors()
                        .isEmpty()) {
                    List<IStatus> toHandle = resolution.getErrors();

                    // The code 42 belongs to the MultiStatus itself, while its severity comes from
                    // the child statuses. This status goes to notifyResult directly, without
                    // passing through the error service as the other failures do.
                    MultiStatus multiStatus = new MultiStatus("com.privavik.pulse.server.delivery.jetbrains.ws", 42, toHandle.toArray(new IStatus[toHandle.size()]),
                            "Requirements could not be satisfied for "
                                    + deliveryPackage.getBranding()
                                            .getTitle(),
                            null);
                    notifyResult(multiStatus);
                    return multiStatus;
                }
            } catch (OperationCanceledException canceledException) {

                Status errStatus = new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws", "Reading of expected objects for " + deliveryPackage.getBranding()
                        .getTitle()
                        + " canceled due to inbound promotion", canceledException);

                notifyResult(DeliveryErrorService.getDefault()
                        .handle(IStatus.ERROR, 0, errStatus.getMessage(), errStatus.getException()));

                return errStatus;

            } catch (Exception e) {
                // Any other failure while calculating requirements is reported through the error
                // service and returned as an ERROR status, so resolution never starts.
                Status errStatus = new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws", "An unexpected error occured while calculating requirements for "
                        + deliveryPackage.getBranding()
                                .getTitle(),
                        e);

                notifyResult(DeliveryErrorService.getDefault()
                        .handle(IStatus.ERROR, 0, errStatus.getMessage(), errStatus.getException()));

                return errStatus;
            }
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            try {
                // Resolution gets 30 units. setWorkRemaining then fixes what is left at 50, so the
                // 50-unit child given to postResolveProcess uses up the rest whatever resolution
                // reported.
                resolvePackage(mirror, monitor.newChild(30));
                monitor.setWorkRemaining(50);
                if (resolution.getErrors() != null && !resolution.getErrors()
                        .isEmpty()) {
                    // Only ERROR entries block resolution; warnings and infos let the promotion
                    // continue. When errors exist, the error is returned after they are handed to
                    // the admin error service. The promotion's status is whatever notifyResult
                    // received.
                    List<IStatus> errorsToHandle = new ArrayList<IStatus>();
                    for (IStatus status : resolution.getErrors()) {
                        if (status.matches(IStatus.ERROR)) {
                            errorsToHandle.add(status);
                        }
                    }
                    if (!errorsToHandle.isEmpty()) {
                        MultiStatus multiStatus = new MultiStatus("com.privavik.pulse.server.delivery.jetbrains.ws", IStatus.OK, errorsToHandle.toArray(new IStatus[errorsToHandle.size()]), "Package "
                                + deliveryPackage.getBranding()
                                        .getTitle()
                                + " could not be resolved", null);

                        notifyResult(DeliveryErrorService.getDefault()
                                .handle(multiStatus, DeliveryErrorService.ErrorKind.ADMIN));
                        return multiStatus;
                    }
                }

                // Security data on the promotion is cleared once resolution has produced no ERROR
                // entries, before the installer check and the artifact build.
                promotion.setSecurity(null);

                // check that the installer folders of the resolved pack are available
                DeliveryPackageReferencedPack sa = deliveryPackage.getSecondaryPacks()
                        .last();
                SoftwarePackVersion spv = provider.getPackVersion(sa.getId(), new VersionRange(Version.parseVersion(sa.getVersions()
                        .getVersions()
                        .last()
                        .getId()), true, Version.parseVersion(sa.getVersions()
                        .getVersions()
                        .last()
                        .getId()), true));

                // If any component of that pack version lacks one of its three installer
                // directories, the promotion fails here with an ERROR status before any site or
                // patch is built.
                if (!isPackOptimized(spv)) {
                    Status errStatus = new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws", "Pack " + spv.getId() + " failed to optimize, check log files for more details.");

                    notifyResult(DeliveryErrorService.getDefault()
                            .handle(IStatus.ERROR, 0, errStatus.getMessage(), errStatus.getException()));

                    return errStatus;
                }

                // Builds the site, the runtime plugin and the patch artifacts with the remaining
                // 50 units of work.
                postResolveProcess(monitor.newChild(50), mirror);

            } catch (OperationCanceledException canceledException) {
                throw canceledException;
            } catch (Throwable t) {
                Status errStatus = new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws", "Unable to resolve requirements for " + deliveryPackage.getBranding()
                        .getTitle(),
                        t);

                notifyResult(DeliveryErrorService.getDefault()
                        .handle(IStatus.ERROR, 0, errStatus.getMessage(), errStatus.getException()));

                return errStatus;
            }

            // Only the first requirements entry supplies the promotion's sources. An empty
            // requirement set only logs a warning, and the promotion still ends as successful.
            if (resolution.getRequirements()
                    .isEmpty()) {
                DeliveryLog.io()
                        .log(Level.WARNING, "Expected to find sources on the requirements but not found for package " + promotion.getPackageID());
            } else
                promotion.setSources(resolution.getRequirements()
                        .iterator()
                        .next()
                        .getSources());

            // installersBuilt is reset to false, and the OK status is recorded, which notifyResult
            // turns into a success message on the alert.
            promotion.setInstallersBuilt(false);
            notifyResult(Status.OK_STATUS);

        } finally {
            // Runs on every exit path, early returns and propagated cancels included.
            // finalizePromotion stamps the finish time first so that it is part of the marshalled
            // file, which lands in the target directory emptied at the start.
            try {
                if (promotion != null) {
                    finalizePromotion();

                    DeliveryMarshaller.getInstance()
                            .marshalToFile(promotion, new File(targetDirectory, "promotion.xml"));
                }
                // Any exception from the promotion write, the client notification or the cache
                // clearing is logged as a warning and swallowed, so it never replaces the status
                // already computed. A failure while marshalling also skips notifyClients and the
                // cache clear.
                notifyClients();
                ModelCache.getInstance().clearCache();
            } catch (Exception e) {
                Logger.getLogger(getClass().getName())
                        .log(Level.WARNING, "Cannot write the promotion to disk", e);
            }
            monitor.done();
        }

        // Only the success path reaches this point, because every other path returns or throws
        // inside the try. The value is therefore the OK status recorded by notifyResult just
        // above.
        return promotion.getStatus();
    }

    /**
     * Returns true only when, for every component of the pack version, the parameters
     * intellij.linux.bin, intellij.macosx.bin and intellij.win32.bin each map through the content
     * provider to an existing directory. The first null file or non-directory returns false, and a
     * pack version without components returns true.
     */
    private boolean isPackOptimized(SoftwarePackVersion spv) {
        SortedSet<SoftwarePackVersionComponent> scomponents = spv.getComponents()
                .getComponents();
        for (SoftwarePackVersionComponent spvc : scomponents) {
            File installerFolder = spv.getContentProvider()
                    .getFileFor(spvc.getParameter("intellij.linux.bin"));
            if (installerFolder == null || !installerFolder.isDirectory()) {
                return false;
            }
            installerFolder = spv.getContentProvider()
                    .getFileFor(spvc.getParameter("intellij.macosx.bin"));
            if (installerFolder == null || !installerFolder.isDirectory()) {
                return false;
            }
            installerFolder = spv.getContentProvider()
                    .getFileFor(spvc.getParameter("intellij.win32.bin"));
            if (installerFolder == null || !installerFolder.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the dependency provider bound to this promotion's model transaction; a subclass can
     * override it to supply a different provider to doResolve.
     */
    protected PackagePromoteDependencyProvider createPackageDependencyProvider() {
        return new PackagePromoteDependencyProvider(transaction);
    }

    /**
     * Loads the model objects the requirement calculation relies on, then has the requirements
     * service determine requirements into targetDir. The primary pack is fetched as a composite
     * and attached to the delivery package. Each secondary pack is fetched through the
     * transaction, but the returned object is not kept. The access and security policies are
     * stored in fields for later steps, and the marketplace is looked up only when one is set and
     * not disabled. Cancellation is checked between these steps and raises
     * OperationCanceledException, which doResolve turns into an ERROR status.
     */
    protected void calculateRequirements(IMirrorURIProvider mirror, File targetDir, SubMonitor monitor) throws Exception {
        JetBrainsPackageRequirementsService requirementsService = new JetBrainsPackageRequirementsService(resolution, mirror, getServerRuntime());

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        SoftwarePack softwarePack = transaction.getComposite(SoftwarePack.class, deliveryPackage.getPrimaryPack()
                .getId());
        deliveryPackage.setPrimaryPackReference(softwarePack);

        if (deliveryPackage.getSecondaryPacks() != null) {
            for (DeliveryPackageReferencedPack referencedPack : deliveryPackage.getSecondaryPacks()) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                transaction.getComposite(SoftwarePack.class, referencedPack.getId());
            }
        }

        accessPolicy = resolution.getPackageDependencyProvider()
                .getAccessPolicy(resolution.getDeliveryPackage()
                        .getPolicies()
                        .getAccessPolicy()
                        .getId());

        securityPolicy = resolution.getPackageDependencyProvider()
                .getSecurityPolicy(resolution.getDeliveryPackage()
                        .getPolicies()
                        .getSecurityPolicy()
                        .getId());

        if (deliveryPackage.getMarketplace() != null && !deliveryPackage.getMarketplace()
                .hasDisabled()) {
            resolution.getPackageDependencyProvider()
                    .getMarketplace(deliveryPackage.getMarketplace()
                            .getMarketplaceId());
        }
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        requirementsService.determineRequirements(targetDir, monitor.newChild(20));
    }

    /**
     * Reads the ServerRuntime with a null id through its own ModelTransaction and unlocks that
     * transaction in every case. A failure is logged as SEVERE and yields null, which
     * calculateRequirements passes to the requirements service as is.
     */
    private ServerRuntime getServerRuntime() {
        ModelTransaction modelTransaction = new ModelTransaction();

        try {
            return modelTransaction.getImmutable(ServerRuntime.class, null);
        } catch (Exception e) {
            DeliveryLog.io()
                    .log(Level.SEVERE, "Can not get server runtime", e);
            return null;
        } finally {
            modelTransaction.unlock();
        }
    }

    /**
     * Checks for cancel, then lets the resolution service resolve the calculated requirements into
     * the target directory; doResolve inspects the resolution's error list afterwards.
     */
    protected void resolvePackage(IMirrorURIProvider mirror, SubMonitor monitor) {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        JetBrainsPackageResolutionService service = new JetBrainsPackageResolutionService(resolution, this.targetDirectory, mirror);
        service.resolveRequirements(monitor.newChild(38));
    }

    /**
     * Schedules an Eclipse job that scans and publishes the artifacts area. The job runs
     * asynchronously, so doResolve does not wait for it after writing the promotion.
     */
    protected void notifyClients() {
        new ScanAndPublishJob(null, new String[] { "artifacts" }).schedule();
    }

    /**
     * The finish time is stamped for OK, INFO, WARNING and CANCEL statuses alike, because matches
     * tests only the ERROR bit; an ERROR status leaves it unset.
     */
    protected void finalizePromotion() {
        if (!promotion.getStatus()
                .matches(IStatus.ERROR)) {
            promotion.setPromotionFinishedAt(System.currentTimeMillis());
        }
    }

    /**
     * Builds the bundled delivery package into site/, merges in the secondary pack version, and
     * copies the access policy flags and the artifact build URIs onto the promotion. It records
     * each bundle file as a promotion artifact and then builds the IntelliJ runtime plugin and
     * patch artifacts. The set of file names returned by createBundledDeliveryPackage feeds both
     * the artifact list and the runtime plugin, so those steps must follow it.
     */
    protected void postResolveProcess(SubMonitor monitor, IMirrorURIProvider mirror) throws Exception {
        PackageBuild build = new PackageBuild(resolution);

        PackageBuildService builder = new PackageBuildService(build, resolution, mirror);

        // The first installer description comes from the extensions folder of the last resolved
        // version, and the second from the delivery package's own content; both are handed to
        // initialize in that order.
        File installerXML1 = resolution.getResolutions()
                .last()
                .getVersion()
                .getContentProvider()
                .getFileFor("extensions/installer/installer.xml");
        File installerXML2 = resolution.getDeliveryPackage()
                .getContentProvider()
                .getFileFor("installer.xml");

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // site/ under the target directory receives the bundled delivery package; mkdirs also
        // creates the target directory itself if it is missing.
        File outputDir = new File(targetDirectory, "site");
        outputDir.mkdirs();

        builder.initialize(installerXML1, installerXML2, monitor.newChild(10));

        // The merge uses the first secondary pack in iteration order, while doResolve checks the
        // last one. The same exact single-version range is built from that pack's last version id.
        DeliveryPackageReferencedPack sa = resolution.getDeliveryPackage()
                .getSecondaryPacks()
                .iterator()
                .next();
        Version version = Version.parseVersion(sa.getVersions()
                .getVersions()
                .last()
                .getId());
        builder.mergeWithSecondarySoftwarePackVersion(resolution.getPackageDependencyProvider()
                .getPackVersion(sa.getId(), new VersionRange(version, true, version, true)));

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // The returned names are relative to site/. The same set names the promotion artifacts
        // below and the resources added to the runtime plugin.
        Set<String> bundle = builder.createBundledDeliveryPackage(outputDir);

        builder.setPrebuiltBundledPackageDirectory(outputDir);

        // The three availability flags copy the access policy directly. showSms is set when either
        // installer kind is enabled: offline only gives true, while portal only gives false.
        promotion.getAvailability()
                .setAvailableOnPortal(accessPolicy.hasAvailableOnPortal());
        promotion.getAvailability()
                .setOnlineInstaller(accessPolicy.hasOnlineInstaller());
        promotion.getAvailability()
                .setOfflineInstaller(accessPolicy.hasOfflineInstaller());
        promotion.setShowSms(accessPolicy.hasOfflineInstaller() || accessPolicy.hasOnlineInstaller());

        // Build URIs come only from the first requirements entry and only from its artifact
        // repositories. They are stored unencoded, and the set drops duplicates.
        if (!resolution.getRequirements()
                .isEmpty()) {

            PackageRequirementsVersion packageRequirements = resolution.getRequirements()
                    .iterator()
                    .next();

            // fill the build uris
            Set<URIValue> buildUris = new HashSet<URIValue>();
            for (RepositoryURI uri : packageRequirements.getURIs()) {
                if (!uri.isArtifact()) {
                    continue;
                }
                buildUris.add(new URIValue(URIUtil.toUnencodedString(uri.getUriForResolutionAndBuild())));
            }
            promotion.setBuildURIs(buildUris);
        }

        // Each bundle file becomes a META_SITE artifact. Its name gets the site/ prefix so it is
        // relative to the target directory, and its size and binary signature are read from the
        // file now on disk.
        for (String artifact : bundle) {
            File artifactFile = new File(outputDir, artifact);
            PackagePromotionArtifact promoArtifact = new PackagePromotionArtifact();
            promoArtifact.setFileName("site/" + artifact);
            promoArtifact.setFileSize(artifactFile.length());
            promoArtifact.setChecksum(BinarySignatureService.calculateBinarySignature(artifactFile));
            promoArtifact.setType(PackagePromotionArtifact.ArtifactType.META_SITE);

            promotion.getArtifacts()
                    .add(promoArtifact);
        }

        buildIntellijArtifacts(bundle, monitor.newChild(40));
    }

    /**
     * Writes sdc.runtime.zip from the base runtime plugin plus the bundle files and creates the
     * per-target patches. It loads the patchsite repository, adds the runtime plugin to it when
     * absent, and then adds the per-OS patch archives. Progress is split 10, 35, 15 and 40 units
     * across these steps.
     */
    private void buildIntellijArtifacts(Set<String> bundle, SubMonitor monitor) throws Exception {
        DeliveryPackageReferencedPack sa = resolution.getDeliveryPackage()
                .getPrimaryPack();
        Version version = Version.parseVersion(sa.getVersions()
                .getVersions()
                .last()
                .getId());
        SoftwarePackVersion primaryPackVersion = resolution.getPackageDependencyProvider()
                .getPackVersion(sa.getId(), new VersionRange(version, true, version, true));

        File baseRuntimePlugin = JetBrainsRuntimePluginService.getBaseRuntimePlugin();

        // The runtime plugin zip sits next to site/ in the target directory, and the file stream
        // is closed in finally whether or not copying succeeds.
        File runtimePlugin = new File(targetDirectory, "sdc.runtime.zip");
        FileOutputStream fos = new FileOutputStream(runtimePlugin);
        try {
            ZipOutputWrapper zos = new ZipOutputWrapper(fos);

            ZipInputStream sdcRuntimeZis = new ZipInputStream(new FileInputStream(baseRuntimePlugin));
            try {
                ZipEntry entry;
                // Every entry of the base runtime plugin is copied first, so the resources written
                // afterwards are appended to the same archive.
                while ((entry = sdcRuntimeZis.getNextEntry()) != null) {
                    zos.zipEntry(entry, sdcRuntimeZis);
                }
            } finally {
                sdcRuntimeZis.close();
            }

            File outputDir = new File(targetDirectory, "site");
            for (String file : bundle) {
                File xarFile = new File(outputDir, file);
                // Each bundle file is stored under sdc-runtime/resources/: a bundle file
                // content.jar becomes sdc-runtime/resources/content.jar.
                zos.zipFile(MessageFormat.format("{0}/resources/{1}", "sdc-runtime", file), xarFile); //$NON-NLS-1$
            }

            // finish writes the zip's closing structure before the underlying file stream is
            // closed in the finally block.
            zos.finish();
        } finally {
            fos.close();
        }
        monitor.worked(10);

        // The target directory also serves as createIntellijPatch's site directory, whose name is
        // parsed as the patch version.
        createIntellijPatch(targetDirectory, runtimePlugin, monitor.newChild(35));

        File patchsite = new File(targetDirectory, "patchsite");

        IArtifactRepositoryManager repositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
        IArtifactRepository patchRepository = repositoryManager.loadRepository(patchsite.toURI(), new NullProgressMonitor());
        // The runtime plugin artifact is keyed by the package version from the dependency
        // provider, converted into a p2 Version through its string form.
        org.eclipse.equinox.p2.metadata.Version p2Version = org.eclipse.equinox.p2.metadata.Version.parseVersion(resolution.getPackageDependencyProvider()
                .getPackageVersion(resolution.getDeliveryPackage())
                .toString());
        ArtifactKey runtimeKey = new ArtifactKey("binary", "sdc.runtime.intellij.plugin", p2Version);

        // The query matches by artifact id alone. If the repository already holds an artifact with
        // this id, it is left as it is and the zip just built is not stored.
        IQueryResult<IArtifactDescriptor> artifacts = patchRepository.descriptorQueryable()
                .query(new ArtifactDescriptorQuery("sdc.runtime.intellij.plugin", null, null), new NullProgressMonitor());
        if (artifacts.isEmpty()) {

            MessageDigest md5Digester;
            try {
                md5Digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Could not retrieve MD5 algorithm", e); //$NON-NLS-1$
            }
            // The signature is the MD5 hex of name, size and modification time, not of the file
            // contents. relativeStart skips the parent path and its separator: a parent /w/1.0.0
            // has length 8, so relativeStart is 9 and the hashed text is
            // sdc.runtime.zip-<length>-<lastModified>.
            int relativeStart = runtimePlugin.getParentFile()
                    .getAbsolutePath()
                    .length() + 1;
            byte[] data = (runtimePlugin.getPath()
                    .substring(relativeStart) + "-" + runtimePlugin.length() + "-" + runtimePlugin.lastModified()).getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
            md5Digester.update(data, 0, data.length);

            byte[] binaryDigest = md5Digester.digest();
            String signature = BinarySignatureService.convertToHex(binaryDigest);
            ArtifactDescriptor descriptor = new ArtifactDescriptor(runtimeKey);
            descriptor.setProperty("intellij.plugin.signature", signature);

            // The file bytes are copied into the stream the repository opens for this descriptor.
            // Both streams are closed in finally blocks, the repository stream first.
            InputStream in = new FileInputStream(runtimePlugin);
            try {
                OutputStream artifactStream = patchRepository.getOutputStream(descriptor);
                try {
                    StreamServices.copy(in, artifactStream);
                } finally {
                    artifactStream.close();
                }
            } finally {
                in.close();
            }

        }
        monitor.worked(15);

        prepareArtifactForContents(patchRepository, primaryPackVersion, monitor.newChild(40));
    }

    /**
     * For each supported OS it compresses the patch file from the package's version directory into
     * an in-memory zip. That zip is added to the patch repository as <GUID>.<os>.patch with the
     * bundled package's version, unless an artifact with that name already exists. Each processed
     * OS reports 10 units, and any exception is wrapped in an IOException.
     */
    private void prepareArtifactForContents(IArtifactRepository patchRepository, SoftwarePackVersion primaryPackVersion, IProgressMonitor monitor) throws Exception {
        ModelTransaction modelTransaction = new ModelTransaction();
        BundledDeliveryPackage pluginPack = BundledDeliveryPackageUtil.getDeliveryPackage(resolution.getDeliveryPackage()
                .getId());
        Version packageVersion = resolution.getPackageDependencyProvider()
                .getPackageVersion(resolution.getDeliveryPackage());
        Set<TargetPackageArchitectures> supportedOSs = JetbrainsResolutionHelper.getSupportedArchitectures(resolution);
        Set<String> osNames = new HashSet<String>();
        try {
            for (TargetPackageArchitectures arch : supportedOSs) {

                // An OS is added to osNames only after its patch is handled, so two architectures
                // of one OS, such as two linux variants, produce a single patch artifact.
                if (osNames.contains(arch.getOS())) {
                    continue;
                }

                File version = JetbrainsPackageDiffHelper.getVersionDir(resolution.getDeliveryPackage()
                        .getId(), packageVersion);

                DeliveryPackageReferencedPack ideaPack = resolution.getDeliveryPackage()
                        .getSecondaryPacks()
                        .last();
                SoftwarePackVersion primaryVersion = resolution.getPackageDependencyProvider()
                        .getPackVersion(ideaPack.getId(),
                                new VersionRange(Version.parseVersion(ideaPack.getVersions()
                                        .getVersions()
                                        .last()
                                        .getId()),
                                        true, Version.parseVersion(ideaPack.getVersions()
                                                .getVersions()
                                                .last()
                                                .getId()),
                                        true));

                // The component is taken from the last requirement component of the last secondary
                // pack and looked up in that pack's selected version; together with the target it
                // names the patch file.
                SoftwarePackVersionComponent primaryComponent = primaryVersion.getComponentByID(resolution.getDeliveryPackage()
                        .getSecondaryPacks()
                        .last()
                        .getRequirements()
                        .getComponents()
                        .last()
                        .getId());

                File patch = new File(version, JetbrainsPackageDiffHelper.getPachFileName(primaryComponent, getTarget(arch.getOS())));

                // The complete patch zip is held in memory as a byte array until it is written to
                // the repository.
                ByteArrayOutputStream contentPackage = compressZip(patch);
                // A bundled package GUID g and a target OS value o give the artifact name
                // g.o.patch.
                String artifactName = MessageFormat.format("{0}.{1}.patch", pluginPack.getGUID(), getTarget(arch.getOS())
                        .getOs());
                org.eclipse.equinox.p2.metadata.Version p2Version = org.eclipse.equinox.p2.metadata.Version.parseVersion(pluginPack.getPackageVersion());
                ArtifactKey key = new ArtifactKey("binary", artifactName, p2Version);

                IQueryResult<IArtifactDescriptor> queryArtifacts = patchRepository.descriptorQueryable()
                        .query(new ArtifactDescriptorQuery(artifactName, null, null), new NullProgressMonitor());
                if (queryArtifacts.isEmpty()) {

                    MessageDigest md5;
                    try {
                        md5 = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException("Could not retrieve MD5 algorithm", e); //$NON-NLS-1$
                    }
                    // As with the runtime plugin, the signature hashes the patch file's name, size
                    // and modification time, while the bytes stored are the zipped copy held in
                    // memory.
                    int relativePosition = patch.getParentFile()
                            .getAbsolutePath()
                            .length() + 1;
                    byte[] md5Data = (patch.getPath()
                            .substring(relativePosition) + "-" + patch.length() + "-" + patch.lastModified()).getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
                    md5.update(md5Data, 0, md5Data.length);
                    byte[] b = md5.digest();
                    String binarySignature = BinarySignatureService.convertToHex(b);

                    ArtifactDescriptor descriptor = new ArtifactDescriptor(key);
                    descriptor.setProperty("intellij.patch.signature", binarySignature);

                    InputStream in = new ByteArrayInputStream(contentPackage.toByteArray());
                    try {
                        OutputStream artifactStream = patchRepository.getOutputStream(descriptor);
                        try {
                            StreamServices.copy(in, artifactStream);
                        } finally {
                            artifactStream.close();
                        }
                    } finally {
                        in.close();
                    }
                }
                monitor.worked(10);
                osNames.add(arch.getOS());
            }
        } catch (Exception e) {
            // Any failure, including the RuntimeException for a missing MD5 algorithm, is rethrown
            // as an IOException with the original as its cause.
            throw new IOException("Can not add intellij contents", e);
        } finally {
            modelTransaction.unlock();
        }
    }

    /**
     * Maps an architecture OS string to a patch target: macosx to MAC, linux to UNIX, and any
     * other value, null included, to WIN.
     */
    private JetBrainsTarget getTarget(String targetOs) {
        if ("macosx".equals(targetOs)) {
            return JetBrainsTarget.MAC;
        } else if ("linux".equals(targetOs)) {
            return JetBrainsTarget.UNIX;
        } else {
            return JetBrainsTarget.WIN;
        }
    }

    /**
     * Puts one file into a single-entry zip held in memory, named after the file and carrying its
     * modification time and size. The ZipOutputStream is closed in finally, which flushes the
     * buffered stream, so the returned byte stream holds the complete archive only after that
     * close.
     */
    private ByteArrayOutputStream compressZip(File file) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(baos));
        try {
            byte[] b = new byte[16 * 1024];
            int bytes;

            String entryName = file.getName();

            ZipEntry zipEntry = new ZipEntry(entryName);
            zipEntry.setTime(file.lastModified());
            zipEntry.setSize(file.length());

            out.putNextEntry(zipEntry);
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                // Copies the file in 16 KiB chunks until read returns -1 at end of stream.
                while ((bytes = in.read(b)) >= 0) {
                    out.write(b, 0, bytes);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        } finally {
            out.close();
        }
        return baos;
    }

    /**
     * Collects patch operations and then creates one patch file for each JetBrains target the
     * package supports. Software in the latest version of every bundled package of this delivery
     * package becomes a REMOVAL. Included software and library-sourced included IUs become
     * ADDITIONs. The returned files are keyed by target.
     */
    private Collection<File> createIntellijPatch(File fSiteDir, File sdcRuntime, IProgressMonitor subMonitor) throws Exception {
        if (!fSiteDir.exists()) {
            fSiteDir.mkdirs();
        }

        SortedSet<BundledDeliveryPackage> allPacks = BundledDeliveryPackageUtil.getAllPackages(resolution.getDeliveryPackage()
                .getId());

        DeliveryPackageReferencedPack primarySA = resolution.getDeliveryPackage()
                .getPrimaryPack();

        Version version = Version.parseVersion(primarySA.getVersions()
                .getVersions()
                .last()
                .getId());
        SoftwarePackVersion primaryPackVersion = resolution.getPackageDependencyProvider()
                .getPackVersion(primarySA.getId(), new VersionRange(version, true, version, true));

        // The popular pack is looked up with the empty range. When it is not found, popularPlugins
        // stays null and later lookups use the primary pack only.
        SoftwarePackVersion popularPackVersion = resolution.getPackageDependencyProvider()
                .getPackVersion("jetbrains-popular-pack", VersionRange.emptyRange);
        SoftwarePack popularPlugins = null;
        if (popularPackVersion != null) {
            popularPlugins = popularPackVersion.getSoftwarePack();
        }

        SortedSet<DeliveryPackageIncludeExposedSoftware> addonPlugins = deliveryPackage.getIncludedSoftware();

        Set<JetBrainsSoftwarePatchOperation> softwarePackOperations = new HashSet<JetBrainsSoftwarePatchOperation>();

        for (BundledDeliveryPackage bundledPackage : allPacks) {

            SortedSet<BundledDeliveryPackageVersionSoftware> installedPackages = bundledPackage.getLatestVersion()
                    .getSoftware();

            // Bundled packages whose latest version has no software contribute no operations.
            if (installedPackages == null || installedPackages.isEmpty()) {
                continue;
            }

            for (BundledDeliveryPackageVersionSoftware installedSoftware : installedPackages) {

                // Third-party entries are resolved through the library catalogue. An empty version
                // uses the empty range instead of an exact one, and entries with no matching
                // library version or with deleted library software are skipped. The plugin is read
                // from <data dir>/third-party/<library id>/<version>/site: library lib at 1.0.0 is
                // read from third-party/lib/1.0.0/site.
                if (installedSoftware.getType()
                        .equals("thirdparty")) {
                    VersionRange versionRange = VersionRange.emptyRange;

                    if (!Version.emptyVersion.equals(installedSoftware.getVersion())) {
                        versionRange = new VersionRange(installedSoftware.getVersion(), true, installedSoftware.getVersion(), true);
                    }
                    ThirdPartyLibraryVersion libraryVersion = resolution.getPackageDependencyProvider()
                            .getThirdPartyLibraryVersion(installedSoftware.getScope(), versionRange);
                    if (libraryVersion == null) {
                        continue;
                    }

                    ThirdPartyLibrarySoftware librarySoftware = resolution.getPackageDependencyProvider()
                            .getThirdPartyLibrarySoftware(libraryVersion.getId());

                    if (librarySoftware.isDeleted()) {
                        continue;
                    }
                    IPath pluginBaseLocation = new Path(ModelTransaction.getDataDirectory()
                            .getAbsolutePath()).append("third-party")
                                    .append(libraryVersion.getId())
                                    .append(libraryVersion.getVersion()
                                            .toString())
                                    .append("site");

                    PluginNode plugin = getPluginNode(installedSoftware.getVersion(), libraryVersion, pluginBaseLocation);

                    softwarePackOperations.add(new JetBrainsSoftwarePatchOperation(JetBrainsPatchSoftwareOperationKind.REMOVAL, librarySoftware, plugin, libraryVersion.getVersion()));
                    continue;
                }

                // Other software is looked up in the primary pack first, then in the popular pack.
                // If neither has it, the REMOVAL operation is created with a null exposed
                // software.
                ExposedSoftware exposedSoftware = primaryPackVersion.getExposedSoftwareByID(installedSoftware.getId());
                if (exposedSoftware == null && popularPlugins != null) {
                    exposedSoftware = popularPlugins.getExposedSoftwareByID(installedSoftware.getId());
                }
                softwarePackOperations.add(new JetBrainsSoftwarePatchOperation(JetBrainsPatchSoftwareOperationKind.REMOVAL, exposedSoftware, installedSoftware.getVersion()));
            }
        }

        // check for the addon plugins
        if (addonPlugins != null && !addonPlugins.isEmpty()) {

            // Each included software item becomes an ADDITION, looked up in the primary pack and
            // then in the popular pack like the removals.
            for (DeliveryPackageIncludeExposedSoftware addedPlugin : addonPlugins) {
                ExposedSoftware exposedSoftware = primaryPackVersion.getExposedSoftwareByID(addedPlugin.getId());
                if (exposedSoftware == null && popularPlugins != null) {
                    exposedSoftware = popularPlugins.getExposedSoftwareByID(addedPlugin.getId());
                }
                softwarePackOperations.add(new JetBrainsSoftwarePatchOperation(JetBrainsPatchSoftwareOperationKind.ADDITION, exposedSoftware, addedPlugin.getVersion()));
            }
        }
        //third parties
        SortedSet<DeliveryPackageIncludeExposedIU> addedIUs = deliveryPackage.getIncludedIUs();
        if (addedIUs != null && !addedIUs.isEmpty()) {
            for (DeliveryPackageIncludeExposedIU incIU : addedIUs) {
                // Only IUs taken from a library are handled here. The fixed prefix is cut off to
                // get the library id: jetbrains.thirdparty.plugin.foo gives foo.
                if (DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY.equals(incIU.getFrom())) {
                    String pluginId = incIU.getId().substring("jetbrains.thirdparty.plugin.".length());

                    VersionRange versionRange = VersionRange.emptyRange;

                    if (!Version.emptyVersion.equals(incIU.getVersion())) {
                        versionRange = new VersionRange(incIU.getVersion(), true, incIU.getVersion(), true);
                    }

                    ThirdPartyLibraryVersion libraryVersion = resolution.getPackageDependencyProvider()
                            .getThirdPartyLibraryVersion(pluginId, versionRange);
                    if (libraryVersion == null) {
                        continue;
                    }

                    ThirdPartyLibrarySoftware librarySoftware = resolution.getPackageDependencyProvider()
                            .getThirdPartyLibrarySoftware(libraryVersion.getId());

                    IPath pluginBaseLocation = new Path(ModelTransaction.getDataDirectory()
                            .getAbsolutePath()).append("third-party")
                                    .append(libraryVersion.getId())
                                    .append(libraryVersion.getVersion()
                                            .toString())
                                    .append("site");

                    PluginNode plugin = getPluginNode(incIU.getVersion(), libraryVersion, pluginBaseLocation);

                    softwarePackOperations.add(new JetBrainsSoftwarePatchOperation(JetBrainsPatchSoftwareOperationKind.ADDITION, librarySoftware, plugin, libraryVersion.getVersion()));
                }
            }
        }
        subMonitor.worked(5);

        // build the patch archives per operative system
        SortedSet<DeliveryPackageTargetPlatform> targetPlatforms = resolution.getDeliveryPackage()
                .getTargetPlatforms();

        Set<String> oses = JetbrainsResolutionHelper.calculateSupportedOSs(resolution);

        // The updater logger is initialised once, before any patch file is created.
        Runner.initLogger();

        Map<JetBrainsTarget, File> patchsMap = new HashMap<JetBrainsTarget, File>();
        // A target is built only if its OS is among the supported OSs and, when target platforms
        // are configured, one platform matches its os, ws and arch exactly. Every target reports 5
        // units, built or skipped.
        for (JetBrainsTarget target : JetBrainsTarget.values()) {
            TargetPackageArchitectures targetArch = target.getTargetArch();
            if (targetPlatforms != null && !targetPlatforms.isEmpty()) {
                boolean foundMatch = false;
                for (DeliveryPackageTargetPlatform platform : targetPlatforms) {
                    if (platform.getOs()
                            .equals(targetArch.getOS())
                            && platform.getWs()
                                    .equals(targetArch.getWS())
                            && platform.getArch()
                                    .equals(targetArch.getArch())) {
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    subMonitor.worked(5);
                    continue;
                }
            }
            if (!oses.contains(targetArch.getOS())) {
                subMonitor.worked(5);
                continue;
            }

            // The patch version comes from the site directory's name: a directory named 1.2.0
            // yields Version 1.2.0, while a name that is not a version makes parseVersion throw
            // IllegalArgumentException before the first patch is made.
            File createPatchFile = createPatchFile(fSiteDir, Version.parseVersion(fSiteDir.getName()), sdcRuntime, target, primaryPackVersion, popularPlugins,
                    softwarePackOperations, resolution.getDeliveryPackage(), resolution.getPackageDependencyProvider(), workingDirectory);
            patchsMap.put(target, createPatchFile);

            subMonitor.worked(5);
        }

        return patchsMap.values();
    }

    /**
     * Handles a deleted package. securityPolicy is fetched here when still null, which is the case
     * when doResolve calls this before calculateRequirements. A policy that denies use on
     * expiration also sets expiredDenyUse; otherwise the package is only marked deleted.
     * Artifacts, availability and security are cleared so that the written promotion carries none.
     * The INFO status reaches the alert unchanged through notifyResult and causes no failure
     * commit.
     */
    protected IStatus processInvalidPackage() {

        if (securityPolicy == null) {
            securityPolicy = resolution.getPackageDependencyProvider()
                    .getSecurityPolicy(resolution.getDeliveryPackage()
                            .getPolicies()
                            .getSecurityPolicy()
                            .getId());
        }

        Status status;
        if (securityPolicy != null && securityPolicy.hasOnExpiration() && securityPolicy.getOnExpiration()
                .hasDenyUse()) {
            promotion.setExpiredDenyUse(true);
            promotion.setPackageDeleted(true);
            status = new Status(IStatus.INFO, "com.privavik.pulse.server.delivery.jetbrains.ws", "Package is no longer available for usage");
        } else {
            promotion.setPackageDeleted(true);
            status = new Status(IStatus.INFO, "com.privavik.pulse.server.delivery.jetbrains.ws", "Package is no longer visible to users");
        }

        promotion.setArtifacts(null);
        promotion.setAvailability(null);
        promotion.setSecurity(null);

        notifyResult(status);

        return status;
    }

    /**
     * Stores the status on the promotion, stamps the alert's stop time and sets an alert status
     * chosen by severity. INFO is copied as is, CANCEL is replaced by an INFO cancel message,
     * ERROR triggers a system commit and a wrapped error, and OK gives a success message. The
     * event is then pushed to EventsService, and a thread waiting on the alert is woken.
     */
    protected void notifyResult(IStatus status) {

        if (promotion != null) promotion.setStatus(status);
        if (event != null) {
            event.getAlert()
                    .setStoppedAt(System.currentTimeMillis());
        }
        // matches tests severity bits, so a MultiStatus whose worst child is INFO lands here. A
        // WARNING status enters the next branch but matches neither CANCEL nor ERROR, which leaves
        // the alert status unchanged.
        if (status != null && status.matches(IStatus.INFO)) {

            if (event != null) event.getAlert()
                    .setStatus(status);

        } else if (status != null && !status.isOK()) {

            if (status.matches(IStatus.CANCEL)) {
                if (event != null) {
                    event.getAlert()
                            .setStatus(new Status(IStatus.INFO, "com.privavik.pulse.server.delivery.jetbrains.ws", "Promotion of " + deliveryPackage.getBranding()
                                    .getTitle()
                                    + " canceled due to other promotion"));
                }
            } else if (status.matches(IStatus.ERROR)) {

                // On ERROR, a commit is sent as user system to the package's metavc directory,
                // with the failure as its comment and an empty stream provider. Its warning log
                // describes it as making promotion available again, and a failed commit is only
                // logged.
                CommitRequest commitRequest = new CommitRequest();
                commitRequest.setAuthentication(new AuthenticationKey());
                commitRequest.getAuthentication()
                        .setUser("system");
                commitRequest.setComment("Failed promote: " + status.getMessage());
                // The current version sent with the commit is fixed at 0.0.0.
                commitRequest.setCurrentVersion("0.0.0");
                commitRequest.setDirectoryPath("metavc/packages/" + deliveryPackage.getId());
                commitRequest.setStreamProvider(PackagePromoteDependencyProvider.EMPTY_PROVIDER);
                try {
                    new CommitService(false).invokeAuthenticated(commitRequest);
                } catch (Exception e) {
                    DeliveryLog.io()
                            .log(Level.WARNING, "Unable to auto-commit promoted package to indicate promotion should be available again", e);
                }

                if (event != null) {
                    event.getAlert()
                            .setProgress(1.0);

                    // The alert shows the original error wrapped in a MultiStatus under an Error
                    // promoting message, with progress set to 1.0 so the alert reads as finished.
                    MultiStatus multiStatus = new MultiStatus("com.privavik.pulse.server.delivery.jetbrains.ws", IStatus.OK, new IStatus[] { status }, "Error promoting "
                            + deliveryPackage.getBranding()
                                    .getTitle(),
                            null);

                    event.getAlert()
                            .setStatus(multiStatus);

                }
            }

        } else {
            if (event != null) event.getAlert()
                    .setStatus(new Status(IStatus.INFO, "com.privavik.pulse.server.delivery.jetbrains.ws", "Successfully promoted " + deliveryPackage.getBranding()
                            .getTitle()));
        }

        // The event is pushed through EventsService first. notify, called while holding the
        // alert's monitor as Java requires, then wakes one thread waiting on that alert.
        if (event != null) {
            EventsService.getInstance()
                    .update(event);

            Alert alert = event.getAlert();

            synchronized (alert) {
                try {
                    alert.notify();
                } catch (Exception e) {
                    DeliveryLog.io()
                            .log(Level.WARNING, "Error while notifiyig waiting secondary promotes", e);
                }
            }
        }
    }

}
