/*
 * Promotes an on-demand delivery package through the hooks of PackageResolvePhase.
 * calculateRequirements loads the primary pack, the access and security policies and the
 * marketplace, then determines requirements. resolvePackage loads p2 metadata from runtime sites
 * derived from the versions of the "eclipse-discovery" secondary pack, resolves the package
 * against those units, builds a bundled site under targetDirectory/site and records each output
 * file as a promotion artifact. postResolveProcess copies availability flags from the accessPolicy
 * stored by calculateRequirements, records the site metadata and workspace files and writes the
 * installers descriptor. The nested dependency provider answers "eclipse-discovery" lookups from a
 * pack merged from the global pack and copies shipped inside the on-demand pack.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.OnDemandPackageRequirementsServices;
import com.privavik.pulse.common.delivery.installer.resolve.OnDemandPackageResolutionService;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact.ArtifactType;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class OnDemandPackageResolvePhase extends PackageResolvePhase {

	/**
	 * Builds one download-site URI per version of the "eclipse-discovery" secondary pack, at
	 * runtime/v{id}-ui; other secondary packs and packs with null versions are skipped. A version
	 * that gives a malformed URI is logged and left out, so the set can be empty, and the HashSet
	 * drops duplicate URLs.
	 */
	private Set<URI> getPackageRuntimeURIs() {
		Set<URI> uris = new HashSet<>();
		for (DeliveryPackageReferencedPack pack : resolution.getDeliveryPackage().getSecondaryPacks()) {
			if ("eclipse-discovery".equals(pack.getId()) && pack.getVersions() != null) {
				for (IDValue value : pack.getVersions().getVersions()) {
					try {
						String runtimeURL = DeliveryURLService.getURLTo(WSType.DLSITE, MessageFormat.format("runtime/v{0}-ui", value.getId()));
						URI uri = new URI(runtimeURL);
						uris.add(uri);
					} catch (URISyntaxException e) {
						DeliveryLog.io().log(Level.WARNING, "Can not add the ondemand version for [" + value.getId() + "]");
					}
				}
			}				
		}
		return uris;
	}	
	
	/**
	 * Takes no state of its own; every argument goes to PackageResolvePhase.
	 */
	public OnDemandPackageResolvePhase(AlertEvent event, File targetDirectory, File contentDirectory,
			DeliveryPackage dp, ModelTransaction transaction, PackagePromotion promotion) {
		super(event, targetDirectory, contentDirectory, dp, transaction, promotion);
	}

	/**
	 * Paths are stored relative to targetDirectory ("site/..."), so artifact names match the
	 * layout of the promoted site.
	 */
	@Override
	protected void postResolveProcess(SubMonitor monitor, IMirrorURIProvider mirrorURIProvider) throws Exception {
		File site = new File(targetDirectory, "site");
		
		// accessPolicy is the field filled in calculateRequirements; the three flags copy it one
		// to one.
		promotion.getAvailability().setAvailableOnPortal(accessPolicy.hasAvailableOnPortal());
		promotion.getAvailability().setOnlineInstaller(accessPolicy.hasOnlineInstaller());
		promotion.getAvailability().setOfflineInstaller(accessPolicy.hasOfflineInstaller());
		promotion.setShowSms(true);

		// The four names are fixed and recorded without checking that each file exists;
		// File.length() gives 0 for an absent file.
		for (String item : new String[] { "content.jar", "artifacts.jar", "p2.index", "metadata.xml" }) {
			File f = new File(site, item);
			PackagePromotionArtifact artifact = new PackagePromotionArtifact();
			artifact.setFileName("site/" + item);
			artifact.setFileSize(f.length());
			artifact.setChecksum(BinarySignatureService.calculateBinarySignature(f));
			artifact.setType(ArtifactType.META_SITE);
			promotion.getArtifacts().add(artifact);
		}

		// Only regular files directly inside site/workspace are recorded; subdirectories are
		// skipped and listFiles() gives no defined order.
		File workspace = new File(site, "workspace");
		if (workspace.isDirectory()) {
			for (File f : workspace.listFiles()) {
				if (f.isFile()) {
					PackagePromotionArtifact artifact = new PackagePromotionArtifact();
					artifact.setFileName("site/workspace/" + f.getName());
					artifact.setFileSize(f.length());
					artifact.setChecksum(BinarySignatureService.calculateBinarySignature(f));
					artifact.setType(ArtifactType.META_SITE);
					promotion.getArtifacts().add(artifact);
				}
			}
		}
		
		// The job is used only to write the installers descriptor; it is not scheduled here.
		PackageBuildPhaseJob buildJob = new PackageBuildPhaseJob(deliveryPackage, promotion, targetDirectory, targetDirectory, transaction);
		buildJob.writeInstallersDescriptor();
	}

	/**
	 * A cancel check before the inner try throws OperationCanceledException unwrapped, while any
	 * other failure during resolve or build is wrapped in one RuntimeException.
	 */
	@Override
	protected void resolvePackage(final IMirrorURIProvider mirrorURIProvider, SubMonitor subMonitor) {
		try {
			if (subMonitor.isCanceled())
				throw new OperationCanceledException();
			
			try {
				OnDemandPackageResolutionService resolver;
				
				Set<URI> uris = getPackageRuntimeURIs();
				IMetadataRepositoryManager repoManager = (IMetadataRepositoryManager) P2Provider.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
				Set<IInstallableUnit> onDemandRuntime = new HashSet<>();
				// Each runtime site costs 5 ticks to load and 5 to query; a site that fails is
				// logged and skipped, so resolution goes on with the units of the sites that
				// loaded.
				for (URI uri : uris) {
					try {
						IMetadataRepository repository = repoManager.loadRepository(uri, subMonitor.newChild(5));
						IQueryResult<IInstallableUnit> ids = repository.query(QueryUtil.ALL_UNITS, subMonitor.newChild(5));
						if (!ids.isEmpty()) {
							onDemandRuntime.addAll(ids.toSet());
						}
					} catch (Exception e) {
						DeliveryLog.io().log(Level.WARNING, "Can not load runtime uri " + URIUtil.toUnencodedString(uri), e);
					}					
				}
				

				resolver = new OnDemandPackageResolutionService(resolution, targetDirectory,
						mirrorURIProvider, uris, onDemandRuntime);
				
				// The largest share of the monitor (48 ticks) goes to requirement resolution.
				resolver.resolveRequirements(subMonitor.newChild(48));

				PackageBuild build = new PackageBuild(resolution);
				OnDemandPackageBuildService dps = new OnDemandPackageBuildService(build, resolution,
						mirrorURIProvider);

				File reposDir = new File(targetDirectory, "site");
				reposDir.mkdirs();
				// Each returned name is relative to reposDir and becomes a META_SITE artifact
				// under "site/".
				for (String item : dps.createBundledDeliveryPackage(reposDir)) {
					File f = new File(reposDir, item);
					PackagePromotionArtifact artifact = new PackagePromotionArtifact();
					artifact.setFileName("site/" + item);
					artifact.setFileSize(f.length());
					artifact.setChecksum(BinarySignatureService.calculateBinarySignature(f));
					artifact.setType(ArtifactType.META_SITE);
					promotion.getArtifacts().add(artifact);
				}
				
				
			} catch (Exception e) {
				throw new RuntimeException("Can not finalize on-demand package for promotion", e);
			}
		} finally {
			// Runs on success, cancel and failure alike, clearing the in-memory repositories that
			// both p2 managers gathered during loading so they do not outlive this promotion.
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager<?>) P2Provider.service(IArtifactRepositoryManager.class));
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager<?>) P2Provider.service(IMetadataRepositoryManager.class));
		}
	}

	/**
	 * The requirements service reads mirrors from the directory named by a system property and
	 * gets the server runtime, which is null if its lookup failed.
	 */
	@Override
	protected void calculateRequirements(IMirrorURIProvider mirrorURIProvider, SubMonitor subMonitor)
			throws Exception {
		OnDemandPackageRequirementsServices requirements = new OnDemandPackageRequirementsServices(resolution, new ServerMirrorURIProvider(System.getProperty("com.privavik.pulse.server.delivery.data.dir")), getServerRuntime());

		if (subMonitor.isCanceled())
			throw new OperationCanceledException();

		// The primary pack reference is swapped for the composite pack loaded by the same id from
		// the transaction.
		SoftwarePack onDemandPack = transaction.getComposite(SoftwarePack.class, deliveryPackage.getPrimaryPack().getId());
		deliveryPackage.setPrimaryPackReference(onDemandPack);
		
		// Both policies are looked up by the ids in the package's policies and kept in inherited
		// fields, where postResolveProcess reads accessPolicy.
		accessPolicy = resolution.getPackageDependencyProvider().getAccessPolicy(resolution.getDeliveryPackage().getPolicies().getAccessPolicy().getId());
		securityPolicy = resolution.getPackageDependencyProvider().getSecurityPolicy(resolution.getDeliveryPackage().getPolicies().getSecurityPolicy().getId());
		// The marketplace is requested only when one is set and not disabled.
		if (deliveryPackage.getMarketplace() != null &&  !deliveryPackage.getMarketplace().hasDisabled()) {
			resolution.getPackageDependencyProvider().getMarketplace(deliveryPackage.getMarketplace().getMarketplaceId());
		}
		
		if (subMonitor.isCanceled())
			throw new OperationCanceledException();

		// Determining requirements takes 20 ticks of the monitor.
		requirements.determineRequirements(subMonitor.newChild(20));
		
		
	}

	/**
	 * Unless the status matches 4, both timestamps come from one clock reading, so
	 * installers-built time and promotion-finished time are equal.
	 */
	@Override
	protected void finalizePromotion() {
		if (!promotion.getStatus().matches(4)) {
			promotion.setInstallersBuilt(true);
			long now = System.currentTimeMillis();
			promotion.setInstallersBuiltOn(now);
			promotion.setPromotionFinishedAt(now);
		}
	}

	/**
	 * Uses its own transaction with a null key and unlocks it on every path; a failure is logged
	 * as severe and returns null.
	 */
	private ServerRuntime getServerRuntime() {
		ModelTransaction tx = new ModelTransaction();
		try {
			return tx.getImmutable(ServerRuntime.class, null);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not get server runtime", e);
			return null;
		} finally {
			tx.unlock();
		}
	}
	
	/**
	 * Schedules a scan-and-publish job restricted to "artifacts" and returns without waiting for
	 * it.
	 */
	@Override
	protected void notifyClients() {
		ScanAndPublishJob judge = new ScanAndPublishJob(null, false, new String[] { "artifacts" });
		judge.schedule();
	}

	
	/**
	 * Gives this phase the provider that serves the merged "eclipse-discovery" pack.
	 */
	@Override
	protected PackagePromoteDependencyProvider createPackageDependencyProvider() {
		return new OnDemandPackagePromoteDependencyProvider(transaction);
	}

	/**
	 * Prefixes every path with a fixed string; with nested "pack-updates/eclipse-discovery-a/", a
	 * request for "pack.xml" reads "pack-updates/eclipse-discovery-a/pack.xml" from the wrapped
	 * provider.
	 */
	private static class NestingContentProvider implements IContentProvider {
			
			private IContentProvider provider;
			private String nested;

			public NestingContentProvider(IContentProvider provider, String nested) {
				this.provider = provider;
				this.nested = nested;
			}

			@Override
			public InputStream getStream(String path) throws IOException {
				return provider.getStream(nested + path);
			}

			@Override
			public File getFileFor(String path) {
				return provider.getFileFor(nested + path);
			}
	}
	
	/**
	 * The merged "eclipse-discovery" pack is built once in the constructor, so packs added to the
	 * transaction later are not seen by this provider.
	 */
	static public class OnDemandPackagePromoteDependencyProvider extends PackagePromoteDependencyProvider {

		private SoftwarePack simulatedEclipseDiscovery;

		public OnDemandPackagePromoteDependencyProvider(ModelTransaction tx) {
			super(tx);
			this.simulatedEclipseDiscovery = simulateEclipseDiscoveryPack(tx);
		}
		
		/**
		 * For "eclipse-discovery" returns the highest version inside range, or any version when
		 * range is null; with 1.0, 1.2 and 2.0 and range [1.0,2.0) the loop keeps 1.2. It returns
		 * null when nothing matches or the merged pack is null; other ids go to the superclass.
		 */
		@Override
		public SoftwarePackVersion getPackVersion(String packageId, VersionRange range) {
			if ("eclipse-discovery".equals(packageId)) {
				SoftwarePackVersion latest = null;
				Version latestVersion = null;
				if (simulatedEclipseDiscovery != null) {
					for (SoftwarePackVersion child : simulatedEclipseDiscovery.getVersions()) {
						Version version = child.getVersion();
						if ((range == null || range.isIncluded(version)) && (latest == null 	|| latestVersion.compareTo(version) < 0)) {
							latest = child;
							latestVersion = version;
						}
					}
				}
				return latest;
			} else {
				return super.getPackVersion(packageId, range);
			}
		}
		
		//pick up the self-defined eclipse-discovery package from the local on-demand package as well as the global package
		private SoftwarePack simulateEclipseDiscoveryPack(ModelTransaction tx) {
			// The TreeMap keeps one entry per Version and hands back values in ascending version
			// order.
			SortedMap<Version, SoftwarePackVersion> allVersions = new TreeMap<Version, SoftwarePackVersion>();
			
			SoftwarePack globalEclipseDiscovery = null;
			try {
				globalEclipseDiscovery = tx.getComposite(SoftwarePack.class, "eclipse-discovery");
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to load software pack: eclipse-discovery", e);
			}
			// Global versions go in first, so on a version tie the global entry wins.
			if (globalEclipseDiscovery != null) {
				for (SoftwarePackVersion child : globalEclipseDiscovery.getVersions()) {
					allVersions.put(child.getVersion(), child);
				}
			}
			
			SoftwarePack onDemandPack = null;
			try {
				onDemandPack = tx.getComposite(SoftwarePack.class, "on-demand");
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to load software pack: on-demand", e);				
			}
			boolean onDemandPackageHasDiscovery = false;
			if (onDemandPack != null) {
				// Only the latest version of the on-demand pack is scanned, through its content
				// provider's pack-updates directory.
				IContentProvider provider = onDemandPack.getLatestVersion().getContentProvider();
				File packUpdates = provider.getFileFor("pack-updates");
				if (packUpdates != null && packUpdates.isDirectory()) {
					for (File f : packUpdates.listFiles()) {
						// Candidates are subdirectories named "eclipse-discovery-..." holding a
						// pack.xml.
						if (f.getName().startsWith("eclipse-discovery-")) {
							File eclipseDiscovery = new File(f, "pack.xml");
							if (eclipseDiscovery.exists()) {
								try {
									SoftwarePackVersion discoveryInPackage = DeliveryMarshaller.getInstance().unmarshalFromFile(SoftwarePackVersion.class, eclipseDiscovery, false);
									// A local copy is added only for a version not yet present, so
									// a version already taken from the global pack or an earlier
									// directory is ignored, and so is one that fails to unmarshal.
									if (!allVersions.containsKey(discoveryInPackage.getVersion())) {
										// Binding the version to a nesting provider makes its
										// content paths resolve inside its own pack-updates
										// subdirectory.
										discoveryInPackage.init(new NestingContentProvider(provider, "pack-updates/" + f.getName() + "/"));
										allVersions.put(discoveryInPackage.getVersion(), discoveryInPackage);
										onDemandPackageHasDiscovery = true;
									}									
								} catch (Exception e) {
									DeliveryLog.io().log(Level.WARNING, "Unable to load software pack from " + eclipseDiscovery, e);									
								}
							}
						}
					}
				}
			}
			
			// A new pack is built when a local copy was added or no global pack loaded, so with
			// neither source it is a new pack with no versions; otherwise the global pack is
			// returned unchanged.
			if (onDemandPackageHasDiscovery || globalEclipseDiscovery == null) {
				SoftwarePack outDiscovery = new SoftwarePack();
				for (ModelObject o : allVersions.values()) {
					outDiscovery.addChildIfParentMatches(o);
				}			
				return outDiscovery;
			}
			return globalEclipseDiscovery;
		}
		
	}

	
}
