/*
 * Works out, for an on-demand delivery package, what must be installed for each allowed
 * eclipse-discovery version listed on the package's first secondary pack. determineRequirements
 * walks those versions and gives each one its own set of URIs, public repositories, metric
 * entities, p2 requirements and software descriptions. It fills them through inherited helpers and
 * the overrides here, then bundles them into one PackageRequirementsVersion per version. A version
 * that fails to resolve adds an error status to the resolution and is left out, and the loop moves
 * on to the next version. The result set is stored on the resolution only after every version has
 * been tried.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.PublicRepository;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Version;

/**
 * Resolve needed components for the case of an "on-demand" package.
 */
public class OnDemandPackageRequirementsServices extends PackageRequirementsService {

  /**
   * Holds no state of its own; the resolution, URI provider and server runtime are passed to the
   * parent class, whose fields the methods below use.
   */
  public OnDemandPackageRequirementsServices(PackageResolution currentResolution,
      IMirrorURIProvider uriProvider, ServerRuntime serverRuntime) {
    super(currentResolution, uriProvider, serverRuntime);
  }

  /**
   * Builds one PackageRequirementsVersion per allowed eclipse-discovery version and reports one
   * unit of progress per version, even when that version fails. With no versions listed, an empty
   * set is still stored on the resolution.
   */
  @Override
  public void determineRequirements(IProgressMonitor monitor) {
    // secondary packs
    DeliveryPackagePackVersions secondaryAllowedVersions =
        resolution
            .getDeliveryPackage().getSecondaryPacks().first().getVersions();
    String deliveryPackageDisplayName =
        resolution.getDeliveryPackage().getBranding().getTitle();

    // The task size equals the number of versions, matching the single worked(1) call made in each
    // loop pass.
    monitor.beginTask("Determining requirements for "
        + deliveryPackageDisplayName, secondaryAllowedVersions.getVersions()
        .size());
    Set<PackageRequirementsVersion> requirements =
        new HashSet<PackageRequirementsVersion>();
    // Computed once outside the loop, so every eclipse-discovery version is paired with the same
    // latest version of the primary pack.
    SoftwarePackVersion basePackVersion =
        resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion();
    // Each pass starts with new collections, so nothing gathered for one version leaks into the
    // next, and a failed version leaves no partial data behind.
    for (IDValue eclipseIdVersion : secondaryAllowedVersions.getVersions()) {
      // The IDValue id is read as an OSGi version string, for example "4.10.0"; a malformed id
      // throws here, outside the try, and is not turned into an error status.
      Version version = Version.parseVersion(eclipseIdVersion.getId());
      Set<RepositoryURI> uris = new TreeSet<RepositoryURI>();
      Set<PublicRepository> publicRepositories =
          new HashSet<PublicRepository>();
      SortedSet<BundledDeliveryPackageMetricEntity> metricEntities =
          new TreeSet<BundledDeliveryPackageMetricEntity>();
      SortedSet<BundledDeliveryPackageMetricEntity> policyMetricEntities =
          new TreeSet<BundledDeliveryPackageMetricEntity>();
      PackageRequirements versionRequirements = new PackageRequirements();
      Set<ISoftwareDescription> softwareDescriptions =
          new HashSet<ISoftwareDescription>();
      try {
        Set<SoftwarePackVersion> packVersions = new TreeSet<SoftwarePackVersion>();
        // Throws InvalidRequirementsException when the server has no eclipse-discovery pack at
        // exactly this version, which lands in the first catch below.
        SoftwarePackVersion eclipseVersion = findOrCreateEclipseDiscovery(version);
        packVersions.add(eclipseVersion);
        addURIsForPackageRuntime(uris,
            null);
        // Dispatches to the override in this class, which adds the on-demand runtime, site,
        // support and catalog requirements.
        addRequirementsForPackageRuntime(versionRequirements);

        addMetricEntity(GlobalMetricsEntityType.PACKAGE,
            resolution.getDeliveryPackage().getId(), metricEntities);
        addMetricEntity(GlobalMetricsEntityType.PACK, basePackVersion.getId(),
            metricEntities);
        String licenseGroupId =
            basePackVersion
                .getParameter("license.group");
        // The license-group metric is recorded only when the pack has a non-empty "license.group"
        // parameter.
        if (licenseGroupId != null && licenseGroupId.length() > 0) {
          addMetricEntity(GlobalMetricsEntityType.LICENSE_GROUP, licenseGroupId,
              metricEntities);
        }

        // Policy requirements are gathered before the included IUs and software, and they fill the
        // separate policyMetricEntities set as well as the shared collections.
        calculateEnvironmentalPolicyRequirements(basePackVersion,
            packVersions, uris, publicRepositories, versionRequirements, metricEntities,
            policyMetricEntities, softwareDescriptions, new TreeSet<>(), null);
        calculateExtraRequirements(resolution.getDeliveryPackage()
            .getIncludedIUs(), basePackVersion, uris, publicRepositories, 
            versionRequirements, metricEntities, softwareDescriptions, packVersions);
        // Receives the eclipse-discovery version so that each included software item is matched
        // against this target Eclipse.
        calculateExtraSoftwareRequirements(resolution.getDeliveryPackage()
            .getIncludedSoftware(), basePackVersion, packVersions, uris,
            publicRepositories, versionRequirements, metricEntities, softwareDescriptions, eclipseVersion);

        SecurityPolicy policy =
            resolution.getPackageDependencyProvider().getSecurityPolicy(
                resolution.getDeliveryPackage().getPolicies()
                    .getSecurityPolicy().getId());
        // When the security policy lets the end user change the base lineup, the gathered
        // requirements are loosened before they are packaged.
        if (policy.hasEndUserChangeBaseLineup()) {
          versionRequirements.loosenRequirementsForOnDemand();
        }

        // The URI set is a TreeSet, so the array passed here is in the set's sorted order.
        requirements.add(new PackageRequirementsVersion(basePackVersion,
            packVersions, versionRequirements, uris
                .toArray(new RepositoryURI[uris.size()]), metricEntities,
            policyMetricEntities, publicRepositories, softwareDescriptions, calculateSources()));
      } catch (InvalidRequirementsException e) {
        // An expected resolution failure is logged with its message and the version only, without
        // an attached exception.
        resolution
            .getErrors()
            .add(
                new Status(
                    IStatus.ERROR,
                    "com.privavik.pulse.common.delivery.installer", e
                        .getMessage()
                        + " for version " + version, null));
      } catch (Throwable e) {
        // Any other failure keeps the Throwable in the status so its stack trace is preserved, and
        // the loop still goes on to the next version.
        resolution
            .getErrors()
            .add(
                new Status(IStatus.ERROR,
                    "com.privavik.pulse.common.delivery.installer", e
                        .getMessage()
                        + " for version " + version, e));
      }
      monitor.worked(1);
    }
    resolution.setRequirements(requirements);
    monitor.done();
  }

  /**
   * Pins the on-demand runtime group to the version found in the runtime repository and adds the
   * runtime features that the package's security policy and marketplace settings call for.
   */
  @Override
  protected void addRequirementsForPackageRuntime(PackageRequirements versionRequirements) {
    // Stays null when the repository cannot be loaded or has no runtime group. The requirements
    // below are then made with a null range, which p2 treats as any version.
    VersionRange packageRange = null; 
    try {
      IMetadataRepository metadataRepository =
          P2Provider
              .service(IMetadataRepositoryManager.class)
              .loadRepository(uriProvider
                            .getRuntimeUriForResolutionAndBuild(),
                      new NullProgressMonitor());
      // Queries the runtime repository for IUs whose id is the on-demand runtime group.
      Set<IInstallableUnit> designs =
          metadataRepository
              .query(QueryUtil.createIUQuery("com.privavik.pulse.client.delivery.ondemand.runtime.group"), //$NON-NLS-1$
                  new NullProgressMonitor()).toSet();
      if (!designs.isEmpty()) {
        // Only one match is used, and a HashSet gives no order, so when the repository holds
        // several versions of the group, which one gets pinned is not defined.
        IInstallableUnit packageRuntime = designs.iterator().next();
        // Both ends are inclusive, so a runtime at 2.3.1 gives the range [2.3.1,2.3.1], an exact
        // match.
        packageRange =
            new VersionRange(packageRuntime.getVersion(), true,
                packageRuntime.getVersion(), true);
      }
    } catch (Exception e) {
      // A failed lookup is only logged; resolution carries on with the unpinned range.
      DeliveryLog.io().log(Level.WARNING,
              "Unable to determine version of current available delivery runtime", e);
    }
    
    addRequirementsForWorkspaceTasks(versionRequirements);
    
    IRequirement pulseRuntimeRequirement =
        MetadataFactory.createRequirement(
            IInstallableUnit.NAMESPACE_IU_ID,
            "com.privavik.pulse.client.delivery.ondemand.runtime.group", packageRange, //$NON-NLS-1$
                null, false, false);
    // Added both to the overall requirements and to those recorded for the primary pack; the site,
    // support and catalog requirements below follow the same pattern.
    versionRequirements.add(pulseRuntimeRequirement);
    versionRequirements.addRequirementForPrimaryPack(pulseRuntimeRequirement);

    // The catalog is wanted when the package has a marketplace that is not disabled and has an id;
    // below, the security policy can also switch it on, but it cannot switch it off.
    boolean includeCatalogRepository = resolution.getDeliveryPackage()
            .getMarketplace() != null && !resolution.getDeliveryPackage().getMarketplace().hasDisabled()
                && resolution.getDeliveryPackage().getMarketplace().getMarketplaceId() != null;
    String securityPolicyId =
            resolution.getDeliveryPackage()
                .getPolicies().getSecurityPolicy()
                .getId();
    // With no policy id or no policy found, only the runtime group, the marketplace-based catalog
    // and the final ui.ide requirement are added.
    if (securityPolicyId != null) {
      SecurityPolicy securityPolicy =
          resolution.getPackageDependencyProvider().getSecurityPolicy(securityPolicyId);
      if (securityPolicy != null) {
        // The site runtime is required only when the policy sets end-user-from-site and that
        // setting is not "none"; it uses the same pinned range as the runtime group.
        if (securityPolicy.hasEndUserFromSite() && !securityPolicy.getEndUserFromSite().hasNone()) {
          IRequirement pulseSiteRequirement =
                  MetadataFactory.createRequirement(
                          IInstallableUnit.NAMESPACE_IU_ID,
                          "com.privavik.pulse.client.delivery.ondemand.runtime.site.group", packageRange, //$NON-NLS-1$
                              null, false, false);
          versionRequirements.add(pulseSiteRequirement);
          versionRequirements.addRequirementForPrimaryPack(pulseSiteRequirement);
        }
        if (securityPolicy.hasFromNonSecure()) {
          includeCatalogRepository = true;
        }
        if (securityPolicy.hasSupportEnabled()) {
          // The user-support group is required with a null range, so any version will do, unlike
          // the other runtime groups.
          IRequirement pulseSiteRequirement =
                  MetadataFactory.createRequirement(
                          IInstallableUnit.NAMESPACE_IU_ID,
                          "com.privavik.pulse.client.delivery.ondemand.runtime.usersupport.group", null, //$NON-NLS-1$
                              null, false, false);
          versionRequirements.add(pulseSiteRequirement);
          versionRequirements.addRequirementForPrimaryPack(pulseSiteRequirement);
        }
      }
    }
    
    if (includeCatalogRepository) {
      IRequirement pulseCatalogRequirement =
              MetadataFactory.createRequirement(
                      IInstallableUnit.NAMESPACE_IU_ID,
                      "com.privavik.pulse.client.delivery.ondemand.runtime.catalog.group", packageRange, //$NON-NLS-1$
                          null, false, false);
      versionRequirements.add(pulseCatalogRequirement);
      versionRequirements.addRequirementForPrimaryPack(pulseCatalogRequirement);
    }
    
    // This overload sets minimum and maximum cardinality to zero, which p2 reads as a requirement
    // that no matching ui.ide IU be installed. It is added only to the overall requirements, not
    // to the primary pack's.
    versionRequirements.add(MetadataFactory.createRequirement(
            IInstallableUnit.NAMESPACE_IU_ID,
            "com.privavik.pulse.client.delivery.package.runtime.ui.ide", packageRange, //$NON-NLS-1$
                null, 0, 0, false));
  }

  /**
   * Looks up the eclipse-discovery pack version through a range whose two ends are the given
   * version, both inclusive, so only an exact match is accepted. It never returns null: when there
   * is no match it throws.
   */
  private SoftwarePackVersion findOrCreateEclipseDiscovery(Version version) {
    SoftwarePackVersion eclipse =
        resolution.getPackageDependencyProvider().getPackVersion("eclipse-discovery", //$NON-NLS-1$
            new org.eclipse.osgi.service.resolver.VersionRange(version, true,
                version, true));
    if (eclipse != null) {
      return eclipse;
    }

    throw new InvalidRequirementsException(
        "Could not find eclipse-discovery version "
            + version
            + "; is the server misconfigured or does the on-demand pack not include the appropriate target version of eclipse-discovery");
  }

  /**
   * Leaves out URIs, repositories and metrics for IUs that the package includes from the
   * eclipse-discovery pack; every other included IU goes through the parent's handling.
   */
  @Override
  protected void addURIsForExtraIU(DeliveryPackageIncludeExposedIU iu,
      SoftwarePackVersion basePackVersion,
      Set<RepositoryURI> uris,
      Set<PublicRepository> publicRepositories,
      SortedSet<BundledDeliveryPackageMetricEntity> metricEntities) {
    // skip IUs included from the eclipse-discovery pack
    if (iu.getFrom() == DeliveryPackageIncludeExposedIU.IncludeFrom.PACK
        && iu.getReference().equals("eclipse-discovery")) {
      return;
    }
    super.addURIsForExtraIU(iu, basePackVersion, uris, publicRepositories, metricEntities);
  }

  /**
   * Turns each piece of software included in the package into p2 requirements for one target
   * Eclipse. It picks or checks the software version, finds the exposed software built for that
   * Eclipse, and uses the installable root that the base pack can see. The first failed check
   * throws InvalidRequirementsException and aborts the whole Eclipse version in the caller.
   */
  protected void calculateExtraSoftwareRequirements(SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware,
      SoftwarePackVersion basePackVersion, Set<SoftwarePackVersion> packVersions,
      Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories,
      PackageRequirements versionRequirements,
      SortedSet<BundledDeliveryPackageMetricEntity> metricEntities,
      Set<ISoftwareDescription> softwareDescriptions, SoftwarePackVersion eclipseVersion)
      throws InvalidRequirementsException {
    if (includedSoftware == null || includedSoftware.isEmpty()) {
      return;
    }

    // Used to skip software that has already been handled for this Eclipse. It is only passed to
    // addURIsForExtraSoftware, so whatever it holds comes from that call.
    SortedSet<ExposedSoftware> addedSoftware = new TreeSet<ExposedSoftware>();
    for (DeliveryPackageIncludeExposedSoftware softwareRequirement : includedSoftware) {
      // Works on a clone because setVersion below fills in the version chosen for this Eclipse,
      // which would otherwise change the delivery package model and bind the next Eclipse to it.
      softwareRequirement = softwareRequirement.clone();
      // An empty range accepts any pack version; the check against the target Eclipse happens
      // later, through the exposed-software versions.
      SoftwarePackVersion softwarePackVersion =
          resolution.getPackageDependencyProvider().getPackVersion(
              softwareRequirement.getReference(),
              org.eclipse.osgi.service.resolver.VersionRange.emptyRange);

      // missing pack or no versions for the software.
      if (softwarePackVersion == null) {
        // The message reports a null version as "null", and at this point getSoftwareName is
        // called with a null pack version.
        throw new InvalidRequirementsException(MessageFormat.format(
                "Unable to find version {0} of software {1}-{2} compatible with Eclipse {3}",
                String.valueOf(softwareRequirement.getVersion()), 
                getSoftwareName(softwareRequirement, softwarePackVersion), 
                softwareRequirement.getId(), 
                eclipseVersion.getVersion()));
      }

      // if the version is set, it has to be compatible with the package and
      // eclipse version.
      
      // if the version is not set, find the highest version compatible with the
      // package and eclipse version.
      if (softwareRequirement.getVersion() == null
          || Version.emptyVersion.equals(softwareRequirement.getVersion())) {
        // set the max compatible version for the software.
        SortedSet softwareVersions = softwarePackVersion.getSoftwarePack().getVersions();
        SortedSet<Version> versions = 
            ExposedSoftwareVersionHelper.getExposedSoftwareVersions(
                softwareRequirement, resolution
                .getPackageDependencyProvider(), softwareVersions, resolution.getDeliveryPackage(),
                eclipseVersion);
        // Sets the chosen version on this call's clone only, so each Eclipse version picks its
        // own. The helper always adds 0.0.0, so with no compatible version last() gives 0.0.0,
        // which is rejected below.
        softwareRequirement.setVersion(versions.last());
      } else {
        // An explicit version must appear among the exposed versions compatible with this Eclipse.
        // For example, a request for 1.2.0 against the set {0.0.0, 1.0.0, 1.2.0} passes, but a
        // request for 1.3.0 throws.
        SortedSet softwareVersions = softwarePackVersion.getSoftwarePack().getVersions();
        SortedSet<Version> versions = 
            ExposedSoftwareVersionHelper.getExposedSoftwareVersions(
                softwareRequirement, resolution
                .getPackageDependencyProvider(), softwareVersions, resolution.getDeliveryPackage(),
                eclipseVersion);
        if (!versions.contains(softwareRequirement.getVersion())) {
          throw new InvalidRequirementsException(
              MessageFormat.format(
                  "Selected version {2} of {1} ({0}) for package {3} is not compatible with Eclipse {4}",
                  softwareRequirement.getId(),  
                  getSoftwareName(softwareRequirement, softwarePackVersion), 
                  softwareRequirement.getVersion().toString(), 
                  resolution.getDeliveryPackage().getBranding().getTitle(),
                  eclipseVersion.getVersion()));
        }
      }
      // Catches the fallback pick of 0.0.0 when no real version is compatible with this Eclipse.
      if (Version.emptyVersion.equals(softwareRequirement.getVersion())) {
        throw new InvalidRequirementsException(MessageFormat.format(
            "No version of {1} ({0}) is compatible with Eclipse {2}",
            softwareRequirement.getId(), getSoftwareName(softwareRequirement,
                softwarePackVersion), eclipseVersion.getVersion()));
      }

      ExposedSoftwareReference reference = new ExposedSoftwareReference();
      reference.setSoftwareId(softwareRequirement.getId());

      // The chosen version can still have no exposed software built for this exact Eclipse
      // version, which the null check below reports.
      ExposedSoftware exposedSoftware =
          softwarePackVersion.getSoftwarePack()
              .getExposedSoftwareByIDVersionFilteredByTargetEclipse(
                  softwareRequirement.getId(), softwareRequirement.getVersion(),
                  eclipseVersion.getVersion());
      // no exposed software matches the id and version for the target eclipse
      if (exposedSoftware == null) {
        throw new InvalidRequirementsException(MessageFormat.format(
            "No version of {1} ({0}) is compatible with Eclipse {2}",
            softwareRequirement.getId(), getSoftwareName(softwareRequirement,
                softwarePackVersion), eclipseVersion.getVersion()));
      }

      // A duplicate is skipped before any checks run, so its roots, requirements and description
      // are not added a second time.
      if (addedSoftware.contains(exposedSoftware)) {
        continue;
      }
      
      if (exposedSoftware.getInstallableRoots() == null
          || exposedSoftware.getInstallableRoots().isEmpty()) {
        throw new InvalidRequirementsException(MessageFormat.format(
            "Invalid software {0}-{1} does not have installable roots",
            softwareRequirement.getId(), getSoftwareName(softwareRequirement,
                softwarePackVersion)));
      }

      // A null visibility means the software is not visible from the base pack or the other
      // collected pack versions, and that is an error rather than something to skip.
      Visibility visibility =
          getVisibility(basePackVersion, packVersions, exposedSoftware);

      if (visibility == null) {
        throw new InvalidRequirementsException(MessageFormat.format(
            "Software {0}-{1} is not available for the base pack for the package",
            softwareRequirement.getId(), getSoftwareName(softwareRequirement,
                softwarePackVersion)));
      }

      for (InstallableRoot root : exposedSoftware.getInstallableRoots()) {
        // Only the root named by the visibility contributes; all other roots are ignored.
        if (root.getId().equals(visibility.getRootId())) { // right root
          // URIs and metrics come from the pack version that owns the exposed software, which is
          // taken from its parent.
          addURIsForExtraSoftware(addedSoftware, exposedSoftware, root,
              (SoftwarePackVersion) exposedSoftware.getParent(), uris, publicRepositories, metricEntities);

          // Each mandatory root requirement becomes a non-optional, single, greedy p2 requirement
          // that keeps its namespace, name and filter.
          for (Requirement requirement : root.getRequirements()) {
            // Each end keeps the source range's bound, so an OSGi range [1.0.0,2.0.0) becomes
            // the p2 range [1.0.0,2.0.0). The conversion goes through the version strings.
            IRequirement req =
                MetadataFactory.createRequirement(requirement.getNamespace(),
                    requirement.getName(),
                    new VersionRange(org.eclipse.equinox.p2.metadata.Version
                        .parseVersion(requirement.getVersionRange()
                            .getMinimum().toString()), requirement.getVersionRange().getIncludeMinimum(),
                        org.eclipse.equinox.p2.metadata.Version
                            .parseVersion(requirement.getVersionRange()
                                .getMaximum().toString()), requirement.getVersionRange().getIncludeMaximum()), requirement
                        .getFilter(), false, false,
                    true);
            versionRequirements.add(req);
          }

          // The description records the root's version and the id of the pack version that was
          // looked up, not of the parent used for URIs.
          softwareDescriptions.add(new ResolvedSoftwareDescription(
              exposedSoftware.getName(), root.getVersion(), exposedSoftware
                  .getSoftwareId(), softwarePackVersion.getId(), false));

          // Options take effect only when the package selected some and the root defines optional
          // requirements; a selected id with no match is silently ignored.
          if (softwareRequirement.getOptional() != null
              && root.getOptionalRequirements() != null) {
            for (IDValue selectedOption : softwareRequirement.getOptional()) {
              // only the first optional requirement matching the selected option is added
              for (OptionalRequirement requirement : root
                  .getOptionalRequirements()) {
                if (requirement.getId().equals(selectedOption.getId())) {
                  // Same range conversion as for the mandatory requirements.
                  IRequirement req =
                      MetadataFactory.createRequirement(requirement
                          .getNamespace(), requirement.getName(),
                          new VersionRange(
                              org.eclipse.equinox.p2.metadata.Version
                                  .parseVersion(requirement.getVersionRange()
                                      .getMinimum()
                                      .toString()), requirement.getVersionRange().getIncludeMinimum(),
                              org.eclipse.equinox.p2.metadata.Version
                                  .parseVersion(requirement.getVersionRange()
                                      .getMaximum()
                                      .toString()), requirement.getVersionRange().getIncludeMaximum()), requirement
                              .getFilter(), false,
                          false, true);
                  // An option that is selected and found becomes a mandatory requirement, with the
                  // same cardinality flags as the root's own requirements.
                  versionRequirements.add(req);
                  break;
                }
              }
            }
          }
        }
      }
    }
  }

}
