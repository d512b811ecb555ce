/*
 * Rebuilds a package's installers after its promotion and publishes them. run opens a reading
 * transaction of its own and calls build, which resolves the package again into the working
 * directory, builds every target against the promoted site, moves the outputs into the installers
 * folder and records them in promotion.xml and the package's description file. It then schedules a
 * scan of the artifacts and clears the portal and update caches. Whatever happens, run unlocks
 * both transactions and deletes the working directory, then hands the outcome to notifyResult.
 * Jobs compare equal by package id alone.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.build.PackageBuildService;
import com.privavik.pulse.common.delivery.installer.resolve.IDEPackageResolutionService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionVersion;
import com.privavik.pulse.common.delivery.installer.resolve.RCPPackageRequirementsService;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.available.installers.CommitDescriptor;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact.ArtifactType;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The build stage of a package promotion, run from the build queue after the resolve stage: the
 * package is resolved again in the working directory, its installers are built in process for
 * every target of its installer definitions, with the resolved site of the promotion
 * (targetDirectory/site) as their package, and put into targetDirectory/installers. The promotion
 * records them as installer artifacts, and the package's available-installers-description.xml
 * describes them to the portal, the signing agents and the API.
 */
public class PackageBuildPhaseJob extends AbstractPackagePhaseJob {

	/**
	 * Serves as both the folder name under targetDirectory and the prefix of each artifact's file
	 * name, so a name such as "installers/setup.exe" resolves against the promotion's directory.
	 */
	private static final String INSTALLERS = "installers";

	/**
	 * The transaction given here is kept by the superclass, and run unlocks it once the build
	 * ends, whether or not it succeeded.
	 */
	public PackageBuildPhaseJob(DeliveryPackage deliveryPackage, PackagePromotion promotion, File workingDirectory,
			File targetDirectory, ModelTransaction transaction) {
		super("Build of " + deliveryPackage.getId(), deliveryPackage, promotion, workingDirectory, targetDirectory,
				transaction);
	}

	/**
	 * The key for equals and hashCode.
	 */
	public String getPackageId() {
		return deliveryPackage.getId();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The 100 units are split as 40 for resolving, 5 for initializing the build service, 45
		// for building and 10 once the descriptors are written, which adds up to 100.
		SubMonitor progress = setupProgressNotifierJob(100);
		// The promote that queued this build unlocks its transaction when it ends, which is
		// mostly before the build runs: the resolution reads through a transaction of its own.
		ModelTransaction reading = new ModelTransaction();
		// Stays null only if a throwable other than an Exception escapes build; the finally block
		// then logs nothing.
		IStatus result = null;
		try {
			result = build(reading, progress);
		} catch (OperationCanceledException e) {
			// A cancellation becomes CANCEL_STATUS, which is not an error status, so it is not
			// logged as SEVERE.
			result = Status.CANCEL_STATUS;
		} catch (Exception e) {
			// Any other failure, including the CoreException thrown by checkErrors, is wrapped in
			// an error status carrying the error notify message.
			result = new Status(IStatus.ERROR, Activator.PLUGIN_ID, getErrorNotifyMessage(), e);
		} finally {
			if (result != null && result.matches(IStatus.ERROR)) {
				DeliveryLog.installer().log(Level.SEVERE, result.getMessage(), new CoreException(result));
			}
			// Both locks are released on every path: reading was opened in this method, and
			// transaction came through the constructor.
			reading.unlock();
			transaction.unlock();
			progressJob.done();
			// Deleting the working directory also removes the "package" and "resolved" folders;
			// the installers survive only because build moved or copied them out first.
			PlatformServices.getInstance().deleteAll(workingDirectory, new NullProgressMonitor());
		}
		// run itself returns OK_STATUS in every case; the real outcome reaches only notifyResult.
		notifyResult(result);
		return Status.OK_STATUS;
	}

	private IStatus build(ModelTransaction reading, SubMonitor progress) throws Exception {
		PackageResolution resolution = resolve(reading, progress.newChild(40));
		// The last entry of the sorted resolutions supplies the pack whose installer definition is
		// read.
		PackageResolutionVersion version = resolution.getResolutions().last();
		File packDefinition = version.getVersion().getContentProvider().getFileFor("extensions/installer/installer.xml");
		File packageDefinition = deliveryPackage.getContentProvider()
				.getFileFor("installer.xml");

		PackageBuild build = new PackageBuild(resolution);
		ServerMirrorURIProvider mirror = new ServerMirrorURIProvider(ModelTransaction.getDataDirectory().getPath());
		PackageBuildService service = new PackageBuildService(build, resolution, mirror);
		service.initialize(packDefinition, packageDefinition, progress.newChild(5));
		// initialize reports its failures through the PackageBuild's status rather than by
		// throwing, so the status must be checked before building.
		if (!build.isSuccess()) {
			return build.getStatus();
		}
		// The bundled package is created in the working directory, but the next line points the
		// build at the promotion's site so the installers carry the promoted content.
		service.createBundledDeliveryPackage(new File(workingDirectory, "package"));
		service.setPrebuiltBundledPackageDirectory(new File(targetDirectory, "site"));
		service.build(getTargets(packDefinition, packageDefinition), progress.newChild(45));
		if (!build.isSuccess()) {
			return build.getStatus();
		}

		// the installers move next to the site; the promotion and the description record them
		File installers = new File(targetDirectory, INSTALLERS);
		// Clearing the folder first keeps files left by an earlier build from sitting beside the
		// new installers.
		PlatformServices.getInstance().deleteAll(installers, new NullProgressMonitor());
		installers.mkdirs();
		// Old installer entries are removed before the new ones are added; otherwise a rebuild
		// would list the earlier installers as well.
		removeInstallerArtifacts();
		for (BuildResult result : build.getBuildResults()) {
			for (File output : result.getOutputs()) {
				File installer = new File(installers, output.getName());
				// renameTo can fail, for example across file systems, so the output is copied
				// instead; the original is then deleted along with the working directory.
				if (!output.renameTo(installer)) {
					PlatformServices.getInstance().copyAll(output, installer, null, new NullProgressMonitor());
				}
				PackagePromotionArtifact artifact = new PackagePromotionArtifact();
				artifact.setFileName(INSTALLERS + "/" + installer.getName());
				artifact.setFileSize(installer.length());
				// The checksum and size are taken from the file at its final place in the
				// installers folder.
				artifact.setChecksum(BinarySignatureService.calculateBinarySignature(installer));
				artifact.setOS(result.getTargetOS());
				artifact.setType(ArtifactType.ONLINE_INSTALLER);
				promotion.getArtifacts().add(artifact);
			}
		}
		promotion.setInstallersBuilt(true);
		promotion.setInstallersBuiltOn(System.currentTimeMillis());
		// promotion.xml is rewritten only after its artifacts are updated, because
		// writeInstallersDescriptor reads the promotion's artifacts next.
		DeliveryMarshaller.getInstance().marshalToFile(promotion, new File(targetDirectory, "promotion.xml"));
		writeInstallersDescriptor();
		progress.worked(10);

		new ScanAndPublishJob(null, new String[] { "artifacts" }).schedule();
		// The caches are cleared so the portal and update lookups read the new description instead
		// of a cached one.
		ModelCache.getInstance().clearCache();
		PackageUpdatesCache.getInstance().flushCacheForPackage(deliveryPackage.getId());
		return Status.OK_STATUS;
	}

	/**
	 * Requirements and resolution as the resolve stage makes them, into the working directory.
	 */
	private PackageResolution resolve(ModelTransaction reading, SubMonitor progress) throws Exception {
		// All model reads in this resolution go through the job's own reading transaction, and the
		// promotion's decorator adjusts the dependencies.
		PackagePromoteDependencyProvider provider = new PackagePromoteDependencyProvider(reading);
		provider.addDependencyDecorator(new PromoteDecorator(promotion));
		PackageResolution resolution = new PackageResolution(deliveryPackage, new BuildContext(workingDirectory),
				provider);
		// The primary pack is looked up again through the reading transaction before the
		// requirements are determined.
		deliveryPackage.setPrimaryPackReference(
				reading.getComposite(SoftwarePack.class, deliveryPackage.getPrimaryPack().getId()));
		ServerRuntime runtime = reading.getImmutable(ServerRuntime.class, null);
		ServerMirrorURIProvider mirror = new ServerMirrorURIProvider(ModelTransaction.getDataDirectory().getPath());
		PackageRequirementsService requirements;
		// An RCP product in any mode other than PACKAGE takes the RCP requirements service.
		if (deliveryPackage.isRCPProductEnabled()
				&& deliveryPackage.getRCPProduct().getProductMode() != DeliveryPackageRCPProductMode.PACKAGE) {
			requirements = new RCPPackageRequirementsService(resolution, mirror, runtime);
		} else {
			requirements = new PackageRequirementsService(resolution, mirror, runtime);
		}
		requirements.determineRequirements(progress.newChild(40));
		checkErrors(resolution, "Requirements could not be satisfied for ");
		// Cancellation is checked between the two stages; the exception is turned into
		// CANCEL_STATUS in run.
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		new IDEPackageResolutionService(resolution, new File(workingDirectory, "resolved"), mirror) {
			// the promotion's qualifier: the installers carry the promoted site's package, whose
			// versions the resolve stage qualified, maybe in another minute than now
			@Override
			protected String calculateVersionQualifier() {
				// The promoted site is looked up under the version folder's name; when it is
				// found, its latest version's qualifier is used, and when it is not, the computed
				// qualifier is used.
				BundledDeliveryPackage promoted = BundledDeliveryPackageUtil.getDeliveryPackage(deliveryPackage.getId(),
						targetDirectory.getName());
				return promoted != null ? promoted.getLatestVersion().getVersion().getQualifier()
						: super.calculateVersionQualifier();
			}
		}.resolveRequirements(progress.newChild(60));
		checkErrors(resolution, "Could not resolve ");
		return resolution;
	}

	private void checkErrors(PackageResolution resolution, String message) throws CoreException {
		if (!resolution.getErrors().isEmpty()) {
			// All resolution errors are gathered into one MultiStatus whose message is the given
			// prefix followed by the package title.
			throw new CoreException(new MultiStatus(Activator.PLUGIN_ID, 0,
					resolution.getErrors().toArray(new IStatus[0]), message
							+ deliveryPackage.getBranding().getTitle(), null));
		}
	}

	/**
	 * Every target that the pack's or the package's installer definition names.
	 */
	private Set<String> getTargets(File packDefinition, File packageDefinition) throws Exception {
		// A sorted set merges the two definitions' targets: if the pack names win and linux and
		// the package names linux and mac, the result is {linux, mac, win}.
		Set<String> targets = new TreeSet<String>();
		for (File definition : new File[] { packDefinition, packageDefinition }) {
			// A null or absent definition is skipped, so a package without installer.xml builds
			// only the pack's targets.
			if (definition != null && definition.isFile()) {
				SortedSet<MInstallerTarget> defined = ValidatedModelMarshaller.getInstance()
						.unmarshalDefinition(definition).getTargets();
				if (defined != null) {
					for (MInstallerTarget target : defined) {
						targets.add(target.getName());
					}
				}
			}
		}
		return targets;
	}

	/**
	 * A rebuild replaces the installers an earlier build recorded.
	 */
	private void removeInstallerArtifacts() {
		// The iterator's remove is used to delete entries during the loop; artifacts of other
		// types, such as the meta site, stay.
		for (Iterator<PackagePromotionArtifact> i = promotion.getArtifacts().iterator(); i.hasNext();) {
			ArtifactType type = i.next().getType();
			if (type == ArtifactType.ONLINE_INSTALLER || type == ArtifactType.OFFLINE_INSTALLER) {
				i.remove();
			}
		}
	}

	/**
	 * Writes the package's available-installers-description.xml, beside its promoted versions:
	 * the promoted package's branding and audience from its site's metadata.xml, and the
	 * promotion's installers. Snapshots listed by an earlier description stay listed.
	 */
	public void writeInstallersDescriptor() throws Exception {
		// May be null, in which case the branding and audience fields below are left unset.
		BundledDeliveryPackage bundled = BundledDeliveryPackageUtil.getDeliveryPackage(deliveryPackage.getId(),
				targetDirectory.getName());
		// Lives in the package folder, the parent of the version folder, so each build overwrites
		// the single description of the package.
		File file = new File(targetDirectory.getParentFile(), "available-installers-description.xml");
		AvailableInstallersDescription description = new AvailableInstallersDescription();
		// Only the earlier snapshot list is carried over; every other field is rebuilt from the
		// current package and promotion.
		if (file.isFile()) {
			AvailableInstallersDescription previous = DeliveryMarshaller.getInstance()
					.unmarshalFromFile(AvailableInstallersDescription.class, file, false);
			description.setAvailableSnapshots(previous.getAvailableSnapshots());
		}
		description.setId(deliveryPackage.getId());
		description.setTitle(deliveryPackage.getBranding().getTitle());
		description.setShortTitle(deliveryPackage.getBranding().getActiveShortTitle());
		description.setDescription(deliveryPackage.getBranding().getDescription());
		description.setVersion(promotion.getPackageVCVersion());
		description.setPublicVersion(promotion.getPublicVersion());
		description.setProductName(promotion.getProductName());
		description.setPromotedOn(promotion.getPromotionStartedAt());
		// the package's promotions, when each was committed
		SortedSet<CommitDescriptor> history = new TreeSet<CommitDescriptor>();
		// Only promoted commits enter the history, and for each one only its commit time is
		// recorded.
		for (Commit commit : AdminConsoleDirectoryService.getInstance().readVersionedHistory(deliveryPackage).getVersions()) {
			if (commit.isPromotedVersion()) {
				CommitDescriptor promoted = new CommitDescriptor();
				promoted.setCommittedOn(commit.getCommittedOn());
				history.add(promoted);
			}
		}
		description.setHistory(history);
		if (deliveryPackage.isRCPProductEnabled()) {
			description.setRCPProduct(new FlagValue());
		}
		if (bundled != null) {
			description.setBasedOn(bundled.getBasedOn());
			description.setImages(bundled.getImages());
			description.setPortalImage(bundled.getPortalImage());
			description.setGroupsForInclusionMode(bundled.getGroupsForInclusionMode());
			description.setInclusionMode(bundled.getInclusionMode());
			description.setAuthenticationLevel(bundled.getAuthenticationLevel());
			description.setAdminsOnly(bundled.isAdminsOnly());
			description.setShowOnGroup(bundled.isShowOnGroup());
			description.setShowOnHomePage(bundled.isShowOnHomePage());
			description.setAllowDrag(bundled.isAllowDrag());
			description.setMarketplaceId(bundled.getMarketplaceGUID());
			description.setWorkspaceTasks(bundled.getTasks());
		}
		SortedSet<PackagePromotionArtifact> installers = new TreeSet<PackagePromotionArtifact>();
		if (promotion.getArtifacts() != null) {
			for (PackagePromotionArtifact artifact : promotion.getArtifacts()) {
				// Every artifact except the META_SITE one is listed, so artifacts of other types
				// added earlier appear beside the new installers.
				if (artifact.getType() != ArtifactType.META_SITE) {
					installers.add(artifact);
				}
			}
		}
		description.setInstallers(installers);
		DeliveryMarshaller.getInstance().marshalToFile(description, file);
	}

	@Override
	protected String getOkNotifyMessage() {
		return "Built the installers of " + deliveryPackage.getBranding().getTitle();
	}

	@Override
	protected String getCancelledNotifyMessage() {
		return "Build of " + deliveryPackage.getBranding().getTitle() + " canceled due to other promotion";
	}

	@Override
	protected String getErrorNotifyMessage() {
		return "Error building " + deliveryPackage.getBranding().getTitle();
	}

	@Override
	protected String getAlertId() {
		return "package.build";
	}

	@Override
	protected String getAlertTitle() {
		return "Building installers of " + deliveryPackage.getBranding().getTitle();
	}

	@Override
	protected String getFailTitle() {
		return "Failed building " + deliveryPackage.getBranding().getTitle();
	}

	/**
	 * One build per package: a package queued again replaces its queued build.
	 */
	@Override
	public boolean equals(Object obj) {
		// Two builds of the same package are equal whatever their promotion or directories;
		// hashCode uses the same id so hashing agrees with equality.
		return obj instanceof PackageBuildPhaseJob && getPackageId().equals(((PackageBuildPhaseJob) obj).getPackageId());
	}

	@Override
	public int hashCode() {
		return getPackageId().hashCode();
	}
}
