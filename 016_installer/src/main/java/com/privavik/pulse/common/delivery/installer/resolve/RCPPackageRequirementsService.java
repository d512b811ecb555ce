package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTargetPlatform;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTechnology;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPUpdatesMode;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExcludeIf;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.PublicRepository;
import com.privavik.pulse2.client.common.eclipseaccess.LatestIUCollector;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.tools.bundlercp.BundleRCPTools;
import com.privavik.pulse2.tools.bundlercp.BundleResult;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Filter;
import org.osgi.framework.Version;
import org.w3c.dom.Element;

/**
 * This specialization of the package requirements service is for resolving RCP-based components.
 */
public class RCPPackageRequirementsService extends PackageRequirementsService implements IStopOnFirstResolutionCallback {

	/**
	 * Null until it is read from the "rcp.eclipse.version" property or worked out from the pack's
	 * repositories. getRuntimeSiteVersion throws while it is null, and
	 * calculateSecondaryPackRequirements parses it.
	 */
	private String eclipseVersion;
	/**
	 * Set only while determineRequirements or getURIsForPackage runs its pre-pass, and always
	 * reset in their finally blocks. While set, getVisibility and ignoreSoftwareFrom treat the
	 * "eclipse-discovery" pack specially.
	 */
	private boolean ignoreEclipseDiscovery = false;

	public RCPPackageRequirementsService(PackageResolution resolution, IMirrorURIProvider uriProvider,
			ServerRuntime serverRuntime) {
		super(resolution, uriProvider, serverRuntime);
		
	}

	/**
	 * We override this to ensure that we calculate our eclipse version if necessary.
	 */
	@Override
	public void determineRequirements(IProgressMonitor monitor) {
		// check to see if we have a version given to us by a property
		eclipseVersion = this.resolution.getDeliveryPackage().getProperty("rcp.eclipse.version");
		// An explicit property skips the whole pre-pass and goes straight to the standard
		// resolution below.
		if (eclipseVersion == null) {

			/* ignore the "eclipse-discovery" pack and all software pack includes to eclipse-discovery */
			this.ignoreEclipseDiscovery = true;
			try {
				// An empty set means no restriction: the check below then accepts the targeted
				// version whatever it is.
				Set<Version> potentialVersions = calculatePotentialVersions();
				// Total work is the number of potential versions, so with an empty set the task
				// has zero units.
				monitor.beginTask("Determining requirements for " + this.resolution.getDeliveryPackage().getBranding().getTitle(), potentialVersions.size());
				// iterate over each version in turn looking for the requirements to each of those introduces.
				// place those requirements into the package.
				SoftwarePack primaryPack = this.resolution.getDeliveryPackage().getPrimaryPackReference();
				// Defaults to the pack's latest version. A focused version on the delivery
				// package, if any, overrides it below.
				Version targettedPackVersion = primaryPack.getLatestVersion().getVersion();
				for (SoftwarePackVersion packVersion : primaryPack.getVersions()) {
					// get the version of the primary pack that we focus on.
					DeliveryPackagePackVersions focusedPackVersions = this.resolution.getDeliveryPackage()
							.getPrimaryPack().getVersions();
					// if we get versions, go to that version
					if (focusedPackVersions != null && focusedPackVersions.getVersions() != null
							&& !focusedPackVersions.getVersions().isEmpty()) {
						// The first entry of the sorted focused set wins, and any others are
						// ignored.
						targettedPackVersion = Version.parseVersion(focusedPackVersions.getVersions().first().getId());
					}

					// only deal with the version of interest
					if (!targettedPackVersion.equals(packVersion.getVersion())) {
						continue;
					}

					// if we only want a specific version, let's do it
					Version packVersionValue = packVersion.getVersion();
					// Versions are taken out of the set as they are processed, so each one is
					// prepared at most once.
					if (!potentialVersions.isEmpty() && !potentialVersions.contains(packVersionValue)) {
						continue;
					}

					// remove the version we are preparing
					potentialVersions.remove(packVersionValue);

					// Each version gets fresh collections, so nothing gathered for one version
					// leaks into another.
					Set<RepositoryURI> repositories = new TreeSet<RepositoryURI>();
					Set<PublicRepository> publicRepositories = new HashSet<PublicRepository>();
					SortedSet<BundledDeliveryPackageMetricEntity> metrics = new TreeSet<BundledDeliveryPackageMetricEntity>();
					Set<SoftwarePackVersion> resolvedSoftwarePackVersions = new TreeSet<SoftwarePackVersion>();
					final PackageRequirements packReqs = new PackageRequirements();
					Set<ISoftwareDescription> softwareDescriptions = new HashSet<ISoftwareDescription>();
					try {

						SortedSet<String> requiredIUs = new TreeSet<String>();
						SortedSet<String> uninstallableIUs = new TreeSet<String>();
						SortedSet<String> sourceRepos = new TreeSet<String>();
						// establish our requirements for the primary pack onto our ultimate set of requirements
						processPrimaryPack(packVersion, repositories, publicRepositories, metrics,
								metrics, packReqs, softwareDescriptions, resolvedSoftwarePackVersions,
								requiredIUs, uninstallableIUs, null);

						// adjust requirements based on environmental policies
						calculateEnvironmentalPolicyRequirements(packVersion, resolvedSoftwarePackVersions, repositories,
								publicRepositories, packReqs, metrics, metrics,
								softwareDescriptions, uninstallableIUs, null);

						// establish any extra requirements
						calculateExtraRequirements(this.resolution.getDeliveryPackage().getIncludedIUs(), packVersion,
								repositories, publicRepositories, packReqs, metrics, softwareDescriptions, resolvedSoftwarePackVersions);
						calculateExtraSoftwareRequirements(this.resolution.getDeliveryPackage().getIncludedSoftware(),
								packVersion, resolvedSoftwarePackVersions, repositories, publicRepositories, packReqs, metrics,
								softwareDescriptions);

						// Ranges are loosened before the repositories and version are worked out,
						// so the pre-resolve below sees the loosened requirements.
						packReqs.loosenRequirementVersionRanges();
						
						ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());

						// Only metadata repositories go into the provisioning context.
						// Artifact-only entries are dropped.
						Set<URI> theURIs = new HashSet<URI>();
						for (RepositoryURI repoURI : repositories) {
							if (repoURI.isMetadata()) {
								theURIs.add(repoURI.getUriForResolutionAndBuild());
							}
						}

						// set the context to use all of our metadata repositories
						context.setMetadataRepositories(theURIs.toArray(new URI[theURIs.size()]));
						// calculate a valid Eclipse version based on the lineup definition we want to deploy
						this.eclipseVersion = determineVersionFrom(context.getMetadata(new NullProgressMonitor()));

						// if we don't have an eclipse version, we have to resolve this to find out what the version is
						if (this.eclipseVersion == null) {
							// With requireDependencies false, a PRODUCT-mode package only derives
							// requirements from its product definition; nothing is bundled to
							// disk.
							addRequirementsForEclipseRCP(packReqs, repositories, false);

							// let's try to resolve more quickly
							fastResolve(new PackageRequirementsVersion(packVersion, resolvedSoftwarePackVersions, packReqs,
									repositories.toArray(new RepositoryURI[repositories.size()]), metrics,
									new TreeSet<BundledDeliveryPackageMetricEntity>(), publicRepositories, softwareDescriptions,
									this.calculateSources()));
						}
					} catch (InvalidRequirementsException ire) {
						// Failures are recorded on the resolution rather than thrown, so remaining
						// versions are still visited. The success check after the loop then
						// decides whether to go on.
						MultiStatus errors = new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.ERROR,
								"Unable to prepare requirements for [" + this.getPackageTitle(this.resolution) + "]",
								null);
						errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
								"Failure determining requirements for version " + packVersion, null));
						errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", ire.getMessage(), null));
						this.resolution.getErrors().add(errors);
					} catch (Throwable t) {
						MultiStatus errors = new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.ERROR,
								"Unable to prepare requirements for [" + this.getPackageTitle(this.resolution) + "]",
								null);
						errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
								"Unexpected failure for version " + packVersion, t));
						this.resolution.getErrors().add(errors);
					}

					// work done - note the monitor is used before a resolution has occurred
					monitor.worked(1);
				}

				// if we were successful, continue loading the requirements
				if (!this.resolution.isSuccess()) {
					// Returns without running the standard resolution. The finally block still
					// clears the flag.
					return;
				}
			} finally {
				// Cleared even on an exception, so later visibility and include checks go back to
				// their normal behaviour.
				this.ignoreEclipseDiscovery = false;
			}
		}

		// standard resolution
		super.determineRequirements(monitor);
	}

	/**
	 * Returns the repositories of the first pack version that passes the target and
	 * potential-version checks. Any failure for that version becomes a CoreException carrying the
	 * collected statuses.
	 */
	public Set<RepositoryURI> getURIsForPackage() throws CoreException {
		/* ignore the "eclipse-discovery" pack and all software pack includes to eclipse-discovery */
		this.ignoreEclipseDiscovery = true;
		try {
			Set<Version> potentialVersions = calculatePotentialVersions();
			// iterate over each version in turn looking for the requirements to each of those introduces.
			// place those requirements into the package.
			SoftwarePack primaryPack = this.resolution.getDeliveryPackage().getPrimaryPackReference();
			Version targettedPackVersion = primaryPack.getLatestVersion().getVersion();
			for (SoftwarePackVersion packVersion : primaryPack.getVersions()) {
				// get the version of the primary pack that we focus on.
				DeliveryPackagePackVersions focusedPackVersions = this.resolution.getDeliveryPackage()
						.getPrimaryPack().getVersions();
				// if we get versions, go to that version
				if (focusedPackVersions != null && focusedPackVersions.getVersions() != null
						&& !focusedPackVersions.getVersions().isEmpty()) {
					targettedPackVersion = Version.parseVersion(focusedPackVersions.getVersions().first().getId());
				}

				// only deal with the version of interest
				if (!targettedPackVersion.equals(packVersion.getVersion())) {
					continue;
				}

				// if we only want a specific version, let's do it
				Version packVersionValue = packVersion.getVersion();
				if (!potentialVersions.isEmpty() && !potentialVersions.contains(packVersionValue)) {
					continue;
				}

				// remove the version we are preparing
				potentialVersions.remove(packVersionValue);

				Set<RepositoryURI> repositories = new TreeSet<RepositoryURI>();
				Set<PublicRepository> publicRepositories = new HashSet<PublicRepository>();
				SortedSet<BundledDeliveryPackageMetricEntity> metrics = new TreeSet<BundledDeliveryPackageMetricEntity>();
				Set<SoftwarePackVersion> resolvedSoftwarePackVersions = new TreeSet<SoftwarePackVersion>();
				final PackageRequirements packReqs = new PackageRequirements();
				Set<ISoftwareDescription> softwareDescriptions = new HashSet<ISoftwareDescription>();
				try {
					SortedSet<String> requiredIUs = new TreeSet<String>();
					SortedSet<String> uninstallableIUs = new TreeSet<String>();
					SortedSet<String> sourceRepos = new TreeSet<String>();

					// establish our requirements for the primary pack onto our ultimate set of requirements
					processPrimaryPack(packVersion, repositories, publicRepositories, metrics,
							metrics, packReqs, softwareDescriptions, resolvedSoftwarePackVersions, requiredIUs, uninstallableIUs, null);

					// adjust requirements based on environmental policies
					calculateEnvironmentalPolicyRequirements(packVersion, resolvedSoftwarePackVersions, repositories, publicRepositories,
							packReqs, metrics, metrics, softwareDescriptions, uninstallableIUs, null);

					// establish any extra requirements
					calculateExtraRequirements(this.resolution.getDeliveryPackage().getIncludedIUs(), packVersion,
							repositories, publicRepositories, packReqs, metrics, softwareDescriptions, resolvedSoftwarePackVersions);
					calculateExtraSoftwareRequirements(this.resolution.getDeliveryPackage().getIncludedSoftware(),
							packVersion, resolvedSoftwarePackVersions, repositories, publicRepositories, packReqs, metrics,
							softwareDescriptions);

					// Returns inside the loop, so later versions are never examined.
					return repositories;
				} catch (InvalidRequirementsException ire) {
					MultiStatus errors = new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.ERROR,
							"Unable to prepare requirements for [" + this.getPackageTitle(this.resolution) + "]", null);
					errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
							"Failure determining requirements for version " + packVersion, null));
					errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", ire.getMessage(), null));
					throw new CoreException(errors);
				} catch (Throwable t) {
					MultiStatus errors = new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.ERROR,
							"Unable to prepare requirements for [" + this.getPackageTitle(this.resolution) + "]", null);
					errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
							"Unexpected failure for version " + packVersion, t));
					throw new CoreException(errors);
				}
			}
			// Reached only when no pack version matches both the targeted version and the
			// potential versions.
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
					"No versions to resolve were detected for package"));
		} finally {
			this.ignoreEclipseDiscovery = false;
		}
	}

	/**
	 * Replaces the resolution's requirements with this single set and resolves it with this object
	 * as the stop-on-first callback. The callback, resolvedFirst, is what sets eclipseVersion from
	 * the resulting plan.
	 */
	private void fastResolve(PackageRequirementsVersion reqs) {
		Set<PackageRequirementsVersion> reqList = new HashSet<PackageRequirementsVersion>();
		reqList.add(reqs);
		resolution.setRequirements(reqList);
		PackageResolutionService resolver = new RCPPackageResolutionService(this.resolution);
		resolver.setStopOnFirst(this);
		resolver.resolveRequirements(new NullProgressMonitor());
	}

	/**
	 * Always adds exactly one "eclipse-discovery" pack version pinned to eclipseVersion. If the
	 * dependency provider has no such version, a bare placeholder with only id, version and
	 * branding is added instead.
	 */
	@Override
	protected void calculateSecondaryPackRequirements(Set<RepositoryURI> repositories,
			Set<PublicRepository> publicRepositories, PackageRequirements packageRequirements,
			SortedSet<BundledDeliveryPackageMetricEntity> metrics,
			SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata,
			Set<SoftwarePackVersion> resolvedSoftwarePackVersions, Set<ISoftwareDescription> softwareDescriptions,
			SortedSet<String> sources, Map<IRequirement, Filter> includedFilters) {

		// add in a version of the eclipse-discovery pack matching the eclipse version
		Version eclipseVer = Version.parseVersion(this.eclipseVersion);
		SoftwarePackVersion eclipseDiscoveryVersion = resolution.getPackageDependencyProvider().getPackVersion(
				"eclipse-discovery", new VersionRange(eclipseVer, true, eclipseVer, true));
		if (eclipseDiscoveryVersion == null) {
			eclipseDiscoveryVersion = new SoftwarePackVersion();
			eclipseDiscoveryVersion.setId("eclipse-discovery"); //$NON-NLS-1$
			eclipseDiscoveryVersion.setVersion(new Version(this.eclipseVersion));
			SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
			branding.setTitle("Eclipse Discovery");
			branding.setVersion(this.eclipseVersion);
			eclipseDiscoveryVersion.setBranding(branding);
		}
		resolvedSoftwarePackVersions.add(eclipseDiscoveryVersion);
	}

	/**
	 * LINEUP mode requires the custom lineup IU and, optionally, the splash plug-in. Each is
	 * mandatory, single and of any version, because the range and filter are null. PRODUCT mode
	 * derives the requirements from the product definition instead.
	 */
	@Override
	protected void addRequirementsForEclipseRCP(PackageRequirements packageRequirements,
			Set<RepositoryURI> repositories, boolean requireDependencies) {
		DeliveryPackageRCPProduct rcpPackage = resolution.getDeliveryPackage().getRCPProduct();
		// OK, this is an RCP lineup, so check if we need to apply a lineup upon the environment.
		if (rcpPackage.getProductMode() == DeliveryPackageRCPProductMode.LINEUP) {
			// this is a split lineup
			IRequirement req = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
					rcpPackage.getCustomP2LineupIUID(), null, null, false, false);
			packageRequirements.add(req);
			packageRequirements.addRequirementForPrimaryPack(req);
			// check for a splash plug-in
			if (rcpPackage.hasSplashPlugin()) {
				req = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
						rcpPackage.getSplashPlugin(), null, null, false, false);
				packageRequirements.add(req);
				packageRequirements.addRequirementForPrimaryPack(req);
			}
		}

		// if this is an RCP product, we need to configure it now into our requirement for the rest of this processing.
		if (rcpPackage.getProductMode() == DeliveryPackageRCPProductMode.PRODUCT) {
			final BundleRCPTools rcpTools = new BundleRCPTools();
			rcpTools.setAddArchitectureToEXEName(false);
			rcpTools.setAllowi18nLauncherLibrary(false);
			rcpTools.setFlattenMac(false);
			rcpTools.setGenerateApplicationAndProductMeta(true);
			// Configurator IUs are generated only when dependencies are to be bundled.
			rcpTools.setGenerateConfiguratorIUs(requireDependencies);
			rcpTools.setGenerateSimpleConfiguratorMeta(true);
			rcpTools.setGenerateUpdateConfiguratorMeta(false);
			rcpTools.setEclipse36AndHigher(true);

			// we require sources of requirements if we are going to bundle up dependencies
			List<URI> sources = new ArrayList<URI>();
			// Unlike the provisioning context above, every repository is passed here, not just the
			// metadata ones.
			for (RepositoryURI repoURI : repositories) {
				sources.add(repoURI.getUriForResolutionAndBuild());
			}

			List<String[]> targets = new ArrayList<String[]>();
			// use the supported platforms if any are given
			if (rcpPackage.getSupportedPlatforms() != null) {
				for (DeliveryPackageRCPTargetPlatform platform : rcpPackage.getSupportedPlatforms()) {
					// we must have the order of:
					// WS, OS, architecture, shortcode
					targets.add(new String[] { platform.getWS(), platform.getOS(), platform.getArch(),
							platform.getBundleSuffix() });
				}
				rcpTools.setTargetOSsToBundle(targets.toArray(new String[targets.size()][]));
			} else {
				// we must have the order of:
				// WS, OS, architecture, shortcode
				targets.add(new String[] { "gtk", "linux", "x86", "linux-gtk-x86" });
				targets.add(new String[] { "gtk", "linux", "x86_64", "linux-gtk-x86_64" });
				targets.add(new String[] { "carbon", "macosx", "x86", "macosx" });
				targets.add(new String[] { "win32", "win32", "x86", "win32" });
				targets.add(new String[] { "win32", "win32", "x86_64", "win64" });
				rcpTools.setTargetOSsToBundle(targets.toArray(new String[targets.size()][]));
			}

			// cause the configurator bundles to be built
			try {
				// Assumes the package's content provider is versioned. A provider of another type
				// fails the cast, and the catch below reports it as invalid requirements.
				File productDef = resolution.getDeliveryPackage().getContentProvider()
						.getFileFor("productdef/custom.product");
				// Converting null gives a monitor that reports progress nowhere.
				SubMonitor subMon = SubMonitor.convert(null);
				if (requireDependencies) {
					// Bundled output is written to an "extra" directory under the build
					// destination. Only the bundle's primary requirement is added.
					final BundleResult bundleResults = rcpTools.bundle(productDef, new File(resolution
							.getBuildContext().getDestinationDirectory(), "extra"), sources, null, null,
							new NullProgressMonitor());
					packageRequirements.add(bundleResults.getPrimaryRequirement());
					packageRequirements.addRequirementForPrimaryPack(bundleResults.getPrimaryRequirement());
				} else {
					// read the product definition in
					Element productElement = rcpTools.loadProductDefinition(productDef, subMon);
					// we need to load our sources now so we get the necessary provisioning context.
					rcpTools.loadSourceRepositories(sources, subMon);
					// create requirements (don't add source bundles)
					List<IRequirement> newRequirements = new ArrayList<IRequirement>();
					rcpTools
							.createRequiredCapabilities(
									productElement,
									productElement.getAttribute("id"),
									org.eclipse.equinox.p2.metadata.Version.parseVersion(productElement
											.getAttribute("version")), newRequirements, new ArrayList<String>());
					for (IRequirement req : newRequirements) {
						packageRequirements.add(req);
						packageRequirements.addRequirementForPrimaryPack(req);
					}
				}
			} catch (Exception e) {
				// Every failure in this block, checked or not, surfaces as an
				// InvalidRequirementsException. determineRequirements catches it and records it
				// per version.
				throw new InvalidRequirementsException("Unable to process the product configuration bundle", e);
			}
		}
	}

	/**
	 * While the discovery pack is ignored, this returns the first visibility whose include
	 * condition names "eclipse-discovery". An exclude condition naming the visible pack stops the
	 * whole search, even for later visibilities, and falls back to the inherited rule. Exclusions
	 * are checked before the include's own pack id.
	 */
	@Override
	protected Visibility getVisibility(SoftwarePackVersion visiblePackVersion, Set<SoftwarePackVersion> packVersions,
			ExposedSoftware eiu) {

		// if we are ignoring the Eclipse discovery pack, look for visibilities related to it.
		if (this.ignoreEclipseDiscovery && eiu.getVisibilities() != null) {
			visLoop: for (Visibility visibility : eiu.getVisibilities()) {
				if (visibility.getIncludeIfs() != null) {
					for (IncludeIf includeIf : visibility.getIncludeIfs()) {
						if (includeIf.getExcludeIfs() != null) {
							for (ExcludeIf excludeIf : includeIf.getExcludeIfs()) {
								if (visiblePackVersion.getSoftwarePack().getId().equals(excludeIf.getPackId())) {
									// excluded for the primary pack, so fall back to the default visibility
									break visLoop;
								}
							}
						}
						if ("eclipse-discovery".equals(includeIf.getPackId())) {
							return visibility;
						}
					}
				}
			}
		}

		return super.getVisibility(visiblePackVersion, packVersions, eiu);
	}

	/**
	 * Example: with eclipseVersion "3.7", workbench-based products get "3.7-ui" and all others
	 * "3.7-api". NO_UPDATES returns null, and that check comes before the technology check.
	 */
	@Override
	protected String getRuntimeSiteVersion(Set<SoftwarePackVersion> packVersions) {

		// Must fail before the update-mode check, so a missing version is reported even for
		// products without updates.
		if (this.eclipseVersion == null) {
			throw new InvalidRequirementsException("eclipseVersion has not yet been determined");
		}

		DeliveryPackageRCPProduct rcpProduct = this.resolution.getDeliveryPackage().getRCPProduct();
		// update mode unrelated to runtime
		if (rcpProduct.getUpdatesMode() == DeliveryPackageRCPUpdatesMode.NO_UPDATES) {
			return null;
		}

		// workbench based technology
		if (rcpProduct.getTechnology() == DeliveryPackageRCPTechnology.WORKBENCH_BASED) {
			return this.eclipseVersion + "-ui";
		}

		// everything else
		return this.eclipseVersion + "-api";
	}

	/**
	 * Only PACK includes of "eclipse-discovery" are dropped, and only while the pre-pass flag is
	 * set.
	 */
	@Override
	protected boolean ignoreSoftwareFrom(DeliveryPackageIncludeExposedIU.IncludeFrom from, String packId) {
		if (this.ignoreEclipseDiscovery && from == DeliveryPackageIncludeExposedIU.IncludeFrom.PACK
				&& "eclipse-discovery".equals(packId)) {
			return true;
		}
		return false;
	}

	/**
	 * Only LIBRARY and PACK includes add URIs. A PACK include adds nothing when the pack version
	 * already depends on it or when it is also a secondary pack of the delivery package.
	 */
	@Override
	protected void addURIsForExtraIU(DeliveryPackageIncludeExposedIU include, SoftwarePackVersion packVersion,
			Set<RepositoryURI> repositories, Set<PublicRepository> publicRepositories,
			SortedSet<BundledDeliveryPackageMetricEntity> metrics) {

		String ref = include.getReference();
		Version targetVersion = include.getVersion();
		switch (include.getFrom()) {
		case LIBRARY: {
			addURIsForExtraLibrarySoftware(include, repositories, publicRepositories, metrics, ref, targetVersion);
			break;
		}
		case PACK: {
			// skip it if this pack already depends on the ref
			if (packVersion.getRequirements() != null && packVersion.getRequirements().getPacks() != null) {
				for (SoftwarePackDependency dep : packVersion.getRequirements().getPacks()) {
					if (dep.getId().equals(ref)) {
						return;
					}
				}
			}
			if ("eclipse-discovery".equals(ref)) {
				// The discovery pack follows the Eclipse version rather than the include's own
				// version. While eclipseVersion is null, parsing gives the empty version, so no
				// range is applied below.
				targetVersion = Version.parseVersion(this.eclipseVersion);
			} else {
				// skip it if there is a corresponding secondary pack
				SortedSet<DeliveryPackageReferencedPack> packs = this.resolution.getDeliveryPackage()
						.getSecondaryPacks();
				if (packs != null && !packs.isEmpty()) {
					for (DeliveryPackageReferencedPack ts : packs) {
						if (ts.getId().equals(ref)) {
							return;
						}
					}
				}
			}
			VersionRange versionRange = null;
			// An unset or empty version means any version. Otherwise the match must be exact.
			if (targetVersion != null && !targetVersion.equals(Version.emptyVersion)) {
				versionRange = new VersionRange(targetVersion, true, targetVersion, true);
			}
			addURIsForExtraPackSoftware(include, repositories, publicRepositories, metrics, ref, targetVersion,
					versionRange);
			break;
		}
		}
	}

	/**
	 * Each lookup takes the highest version present and may be null. A null result means the
	 * Eclipse version could not be determined from these units.
	 */
	public String determineVersionFrom(IQueryable<IInstallableUnit> installableUnits) {
		// look up the versions of the platform, SWT and OSGi
		Version platformVersion = versionOf(installableUnits, "org.eclipse.platform", false);
		Version swtVersion = versionOf(installableUnits, "org.eclipse.swt", false);
		Version osgiVersion = versionOf(installableUnits, "org.eclipse.osgi", false);

		return this.uriProvider.determineEclipseFromBundle(platformVersion, swtVersion, osgiVersion);
	}

	/**
	 * An error plan is recorded and leaves eclipseVersion null. A successful plan that still gives
	 * no version throws, pointing to the explicit property.
	 */
	@Override
	public void resolvedFirst(IProvisioningPlan plan) {
		// if we failed to resolve, let's note that.
		if (plan.getStatus().matches(IStatus.ERROR)) {
			MultiStatus errors = new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.ERROR,
					new IStatus[] { plan.getStatus() },
					"Unable to pre-resolve requirements for [" + this.getPackageTitle(this.resolution) + "]", null);
			this.resolution.getErrors().add(errors);
			return;
		}

		// attempt to determine Eclipse version from the resolved additions
		this.eclipseVersion = determineVersionFrom(plan.getAdditions());
		if (this.eclipseVersion == null) {
			throw new InvalidRequirementsException(
					"Unable to find either org.eclipse.platform or org.eclipse.swt to determine version; set the property rcp.eclipse.version on the package to explicitly configure your eclipse platform version");
		}
	}

	/**
	 * With nullIfAmbiguous, anything but exactly one unit gives null. Otherwise the highest
	 * version wins, or null when there are none. The p2 version is re-parsed as an OSGi version
	 * through its string form.
	 */
	protected Version versionOf(IQueryable<IInstallableUnit> installableUnits, String id, boolean nullIfAmbiguous) {
		Version version = null;
		Set<IInstallableUnit> units = installableUnits.query(QueryUtil.createIUQuery(id), new NullProgressMonitor())
				.toSet();
		if (nullIfAmbiguous && units.size() != 1) {
			return null;
		}
		// now find the highest version
		LatestIUCollector collector = new LatestIUCollector();
		for (IInstallableUnit iu : units) {
			collector.accept(iu);
		}
		if (collector.getLatestIU() != null) {
			version = new Version(collector.getLatestIU().getVersion().toString());
		}
		return version;
	}

	/**
	 * Adds no behaviour of its own. It exists only to construct a resolver for fastResolve.
	 */
	private final static class RCPPackageResolutionService extends PackageResolutionService {

		private RCPPackageResolutionService(PackageResolution resolution) {
			super(resolution);
		}

	}
}
