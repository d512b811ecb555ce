/*
 * Works out, for the one pack version a delivery package is built on, everything needed to install
 * it: the p2 requirements, the repository URIs, the public repositories, the metric entities, the
 * software descriptions and the versions of the source documents. determineRequirements is the
 * entry point. For that version it creates one set of accumulators and passes them through a fixed
 * sequence: runtime requirements, primary pack, secondary packs, environmental policy, runtime
 * site, extra IUs and software, optional components, then the RCP hook. The resolution field is
 * both where inputs come from (delivery package, dependency provider) and where results go
 * (requirements, filter map, errors). Any failure while handling the version is recorded as an
 * ERROR status rather than thrown to the caller.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI.RepositoryMode;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.FeatureCapability;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IURequiredCapability;
import com.privavik.pulse.common.delivery.model.IURequirements;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU.IncludeFrom;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTechnology;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPUpdatesMode;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSourceVersion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSources;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.pack.ExcludeIf;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SiteIUsDecorator;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentRequirements;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.installer.model.delivery.PublicRepository;

import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Filter;
import org.osgi.framework.Version;

/**
 * Holds no per-run state of its own apart from the resolution and URI provider. Every collection
 * the helpers fill is created in determineRequirements and passed down, so all helpers that take
 * the same sets are adding to one shared result for the version being processed.
 */
public class PackageRequirementsService {

  protected static final String LICENSE_GROUP = "license.group"; //$NON-NLS-1$
  /**
   * Second license-group metric value. It is added next to the pack's own license group only when
   * the version-util check at the call sites flags the pack version, and only if a non-empty
   * license group was found first.
   */
  protected static final String MY_ECLIPSE_LICENSE_GROUP = "MyEclipse"; //$NON-NLS-1$


  /**
   * Read for the delivery package and dependency provider, and written at the end of
   * determineRequirements with the requirements, the filter map and any error statuses.
   */
  protected PackageResolution resolution;
  /**
   * Every RepositoryURI built here pairs two addresses from this provider: one for online installs
   * and upgrades, and one for resolution and build.
   */
  public final IMirrorURIProvider uriProvider;

  /**
   * Does no work beyond storing the two collaborators; nothing is computed until
   * determineRequirements is called.
   */
  public PackageRequirementsService(PackageResolution resolution, IMirrorURIProvider uriProvider, ServerRuntime serverRuntime) {
    this.resolution = resolution;
    this.uriProvider = uriProvider;
  }

  /**
   * Requested versions are collected first; each one that gets processed is removed from that set.
   * Whatever is left at the end is reported as not found. Only the pack version equal to
   * primaryVersion is processed. For example, if the package requests 1.2.0 and 1.3.0 and the
   * first entry of the requested set parses to 1.2.0, only 1.2.0 is built and 1.3.0 produces the
   * "were not found" error.
   */
  public void determineRequirements(IProgressMonitor monitor) {
    Set<Version> potentialVersions = calculatePotentialVersions();
    // The total work equals the number of requested versions, and monitor.worked(1) is called once
    // per processed version, so the monitor only reaches its total when every request matched.
    monitor.beginTask("Determining requirements for " + resolution.getDeliveryPackage().getBranding().getTitle(), potentialVersions.size());

    // Holds one entry per processed version. The filter map, by contrast, is shared across
    // versions and maps a requirement to the LDAP filter of the unified-pack component that
    // produced it.
    Set<PackageRequirementsVersion> requirements = new HashSet<PackageRequirementsVersion>();
    Map<IRequirement, Filter> requirementsFilter = new HashMap<IRequirement, Filter>();
    
    SoftwarePack pack = resolution.getDeliveryPackage().getPrimaryPackReference();
    // The default is the referenced pack's latest version. It is replaced by the first entry of
    // the package's own requested-version set when that set exists and is non-empty.
    Version primaryVersion = pack.getLatestVersion().getVersion();
    if (resolution.getDeliveryPackage().getPrimaryPack().getVersions() != null) {
      SortedSet<IDValue> versions = resolution.getDeliveryPackage().getPrimaryPack().getVersions().getVersions();
      if (versions != null && !versions.isEmpty()) {
        IDValue primaryVersionValue = versions.first();
        primaryVersion = Version.parseVersion(primaryVersionValue.getId());
      }
    }
    for (SoftwarePackVersion version : pack.getVersions()) {
      if (primaryVersion.equals(version.getVersion())) {
        Version packageVersion = version.getVersion();
        // An empty requested set accepts the matching version. The version is removed before the
        // try block, so a version that later fails is reported through its own error status and
        // not also as "not found".
        if (potentialVersions.isEmpty() || potentialVersions.contains(packageVersion)) {
          potentialVersions.remove(packageVersion);

          // Fresh accumulators for this version. The TreeSets collapse duplicates according to the
          // element types' ordering, so the same repository or metric added by several helpers is
          // kept once.
          Set<RepositoryURI> uris = new TreeSet<RepositoryURI>();
          Set<PublicRepository> publicRepositories = new HashSet<PublicRepository>();
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata = new TreeSet<BundledDeliveryPackageMetricEntity>();
          SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata = new TreeSet<BundledDeliveryPackageMetricEntity>();
          PackageRequirements packageRequirements = new PackageRequirements();
          Set<ISoftwareDescription> softwareDescriptions = new HashSet<ISoftwareDescription>();
          try {
            // Runtime requirements go in first. They depend only on the delivery package and its
            // policies, not on any resolved pack.
            addRequirementsForPackageRuntime(packageRequirements);
            addMetricEntity(GlobalMetricsEntityType.PACKAGE, resolution.getDeliveryPackage().getId(), packageMetadata);

            // packVersions gathers every pack version resolved along the way and is later read by
            // getRuntimeSiteVersion, getVisibility and the extra-IU lookup. extraComponentIds
            // records each component already handled, so addOptionalComponents can skip it.
            Set<SoftwarePackVersion> packVersions = new TreeSet<SoftwarePackVersion>();
            Set<String> componentIds = new TreeSet<String>();
            SortedSet<String> extraComponentIds = new TreeSet<String>();
            processPrimaryPack(version, uris, publicRepositories, packageMetadata, componentMetadata, packageRequirements,
                    softwareDescriptions, packVersions, componentIds, extraComponentIds, requirementsFilter);

            // Secondary packs must be resolved before the environmental policy and the extra
            // software. Those steps search packVersions for visibility and pack matches, and would
            // miss packs that are not resolved yet.
            calculateSecondaryPackRequirements(uris, publicRepositories, packageRequirements, packageMetadata, componentMetadata, packVersions,
                    softwareDescriptions, extraComponentIds, requirementsFilter);

            calculateEnvironmentalPolicyRequirements(version, packVersions, uris, publicRepositories, packageRequirements, packageMetadata,
                    componentMetadata, softwareDescriptions, extraComponentIds, requirementsFilter);

            // getRuntimeSiteVersion throws InvalidRequirementsException when neither an
            // eclipse-discovery pack nor the override property is present, which aborts this
            // version.
            String runtimeSiteVersion = getRuntimeSiteVersion(packVersions);
            if (runtimeSiteVersion != null) {
              addURIsForPackageRuntime(uris, runtimeSiteVersion);
            }

            // Extra IUs and software listed directly on the delivery package use the same path as
            // those contributed by the environmental policy.
            calculateExtraRequirements(resolution.getDeliveryPackage().getIncludedIUs(), version, uris, publicRepositories, packageRequirements, packageMetadata,
                    softwareDescriptions, packVersions);
            calculateExtraSoftwareRequirements(resolution.getDeliveryPackage().getIncludedSoftware(), version, packVersions, uris,
                    publicRepositories, packageRequirements, packageMetadata, softwareDescriptions);

            // This runs after every mandatory component has been added, so extraComponentIds is
            // complete and only the components left over become optional.
            addOptionalComponents(version, packageRequirements, extraComponentIds, componentMetadata, requirementsFilter);

            addRequirementsForEclipseRCP(packageRequirements, uris, true);

            // Called after every requirement has been added, so it sees the complete set for this
            // version.
            packageRequirements.loosenRequirementVersionRanges();

            // The URI array follows the TreeSet's order. calculateSources is evaluated inside the
            // try block, so a failure there is recorded as this version's error.
            requirements.add(new PackageRequirementsVersion(version, packVersions, packageRequirements, uris.toArray(new RepositoryURI[uris.size()]),
                    packageMetadata, componentMetadata, publicRepositories, softwareDescriptions, calculateSources()));
          } catch (InvalidRequirementsException e) {
            resolution.getErrors().add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", e.getMessage() + " for version " + version)); //$NON-NLS-1$
          } catch (Throwable t) {
            resolution.getErrors().add(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", t.getMessage() + " for version " + version, t)); //$NON-NLS-1$
          }
          // Runs whether or not the version failed, so progress always advances once per processed
          // version.
          monitor.worked(1);
        }
      }
    }
    // Any requested versions still in the set had no matching pack version, or did not equal
    // primaryVersion.
    if (!potentialVersions.isEmpty()) {
      resolution.getErrors().add(
              new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", "Unable to prepare requirements for [" + getPackageTitle(resolution) + "]; requested version(s) " + potentialVersions + "] were not found")); //$NON-NLS-3$
    }

    // The result is stored even when it is empty, for example when every version failed; callers
    // must check the errors as well.
    resolution.setRequirements(requirements);
    resolution.setRequirementsFilter(requirementsFilter);
    monitor.done();
  }

  /**
   * Hook for subclasses, called after optional components and before ranges are loosened, with
   * retrieve set to true. The default adds nothing.
   */
  protected void addRequirementsForEclipseRCP(PackageRequirements packageRequirements, Set<RepositoryURI> uris, boolean retrieve) {
    // nothing by default
  }

  /**
   * With package-level requirements, the requested component IDs are gathered and
   * calculateRequirements adds metrics, repositories, pack dependencies and components. Without
   * them, only the pack, pack-version and license-group metrics are recorded. No repository, pack
   * dependency or component is added for the primary version on that path.
   */
  protected void processPrimaryPack(SoftwarePackVersion version, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata,
          PackageRequirements packageRequirements, Set<ISoftwareDescription> softwareDescriptions, Set<SoftwarePackVersion> packVersions,
          Set<String> componentIds, SortedSet<String> extraComponentIds, Map<IRequirement, Filter> requirementsFilter) {
    if (resolution.getDeliveryPackage().getPrimaryPack().getRequirements() != null) {
      SortedSet<IDValue> primaryComponents = resolution.getDeliveryPackage().getPrimaryPack().getRequirements().getComponents();
      if (primaryComponents != null) {
        for (IDValue componentId : primaryComponents) {
          componentIds.add(componentId.getId());
        }
      }
      calculateRequirements(version, packVersions, componentIds, uris, publicRepositories, packageRequirements, packageMetadata, componentMetadata,
              softwareDescriptions, extraComponentIds, requirementsFilter);
    } else {
      addMetricEntity(GlobalMetricsEntityType.PACK, version.getId(), packageMetadata);
      // Pack-version metric IDs take the form "packId::version", for example "core::2.1.0".
      addMetricEntity(GlobalMetricsEntityType.PACK_VERSION, version.getId() + "::" + version.getVersion(), packageMetadata); //$NON-NLS-1$

      String licenseGroup = LicenseUtil.getLicenseGroup(version, resolution.getDeliveryPackage());
      // An empty or null license group adds no license metric at all, and the extra license group
      // is then skipped too.
      if (licenseGroup != null && licenseGroup.length() > 0) {
        addMetricEntity(GlobalMetricsEntityType.LICENSE_GROUP, licenseGroup, packageMetadata);
        if (MyEclipsePackVersionUtil.isMyEclipse(version)) {
          addMetricEntity(GlobalMetricsEntityType.LICENSE_GROUP, MY_ECLIPSE_LICENSE_GROUP, packageMetadata);
        }
      }
    }
  }

  /**
   * Returns the versions requested on the primary pack, or, when none are listed, the last entry
   * of the referenced pack's version set. It is called before determineRequirements' try block, so
   * a malformed version ID here, which the OSGi Version constructor rejects with
   * IllegalArgumentException, propagates to the caller.
   */
  protected Set<Version> calculatePotentialVersions() {
    Set<Version> potentialVersions = new HashSet<Version>();
    SortedSet<IDValue> packageVersions = resolution.getDeliveryPackage().getPrimaryPack().getVersions() != null
            ? resolution.getDeliveryPackage().getPrimaryPack().getVersions().getVersions() : null;
    if (packageVersions == null || packageVersions.isEmpty()) {
      SoftwarePackVersion last = resolution.getDeliveryPackage().getPrimaryPackReference().getVersions().last();
      potentialVersions.add(last.getVersion());
    } else {
      for (IDValue version : packageVersions) {
        potentialVersions.add(new Version(version.getId()));
      }
    }
    return potentialVersions;
  }

  /**
   * Builds the name of the runtime dependencies site. The "runtime.eclipse.version.override"
   * property is used unchanged only when no eclipse-discovery pack was resolved. Otherwise the
   * pack's version plus a suffix is used: "-api" for SWT/JFace RCP products and "-ui" for all
   * others. For example, eclipse-discovery 4.8.0 in a non-RCP package gives "4.8.0-ui".
   */
  protected String getRuntimeSiteVersion(Set<SoftwarePackVersion> packVersions) {
    String name = resolution.getDeliveryPackage().getProperty("runtime.eclipse.version.override"); //$NON-NLS-1$
    String suffix = "-ui"; //$NON-NLS-1$
    if (resolution.getDeliveryPackage().isRCPProductEnabled() && resolution.getDeliveryPackage().getRCPProduct().getTechnology() == DeliveryPackageRCPTechnology.SWT_JFACE_BASED) {
      suffix = "-api"; //$NON-NLS-1$
    }

    // If more than one eclipse-discovery version is present, the last one in the set's iteration
    // order wins, because each match overwrites name.
    for (SoftwarePackVersion version : packVersions) {
      if (version.getId().equals("eclipse-discovery")) { //$NON-NLS-1$
        Version versionObj = version.getVersion();
        name = versionObj.toString() + suffix;
      }
    }
    if (name == null) {
      throw new InvalidRequirementsException("Unable to determine base Eclipse version; unable to proceed"); //$NON-NLS-1$
    }
    return name;
  }

  /**
   * Adds nothing when the package names no environmental policy or the provider cannot find it.
   * Otherwise its extra IUs and software go through the same routines as the package's own. Its
   * extra components are merged into the base package requirements, because a non-null
   * packageMetadata is passed on.
   */
  protected void calculateEnvironmentalPolicyRequirements(SoftwarePackVersion version, Set<SoftwarePackVersion> packVersions, Set<RepositoryURI> uris,
          Set<PublicRepository> publicRepositories, PackageRequirements packageRequirements, SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata,
          SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata, Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> extraComponentIds,
          Map<IRequirement, Filter> requirementsFilter) {
    IDValue envPolicyIDValue = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
    if (envPolicyIDValue == null) {
      return;
    }
    EnvironmentalPolicy environmentalPolicy = resolution.getPackageDependencyProvider().getEnvironmentalPolicy(envPolicyIDValue.getId());
    if (environmentalPolicy == null) {
      return;
    }
    if (environmentalPolicy.getExtraSoftware() != null) {
      calculateExtraRequirements(environmentalPolicy.getExtraSoftware().getIncludedIUs(), version, uris, publicRepositories, packageRequirements, packageMetadata,
              softwareDescriptions, packVersions);
      calculateExtraSoftwareRequirements(environmentalPolicy.getExtraSoftware().getIncludedSoftware(), version, packVersions, uris, publicRepositories,
              packageRequirements, packageMetadata, softwareDescriptions);
    }
    if (environmentalPolicy.getExtraComponents() != null) {
      calculateExtraComponentsRequirements(environmentalPolicy.getExtraComponents(), packageRequirements, version, packageMetadata, componentMetadata,
              softwareDescriptions, extraComponentIds, requirementsFilter);
    }

  }

  /**
   * Only component IDs that the version actually defines are kept; unknown IDs are dropped
   * silently. addComponentRequirements, by contrast, throws on an unknown ID. The fresh TreeSet is
   * drained by that call, so the policy's own set is left untouched.
   */
  private void calculateExtraComponentsRequirements(SortedSet<EnvironmentalPolicyComponent> extraComponents, PackageRequirements packageRequirements,
          SoftwarePackVersion version, SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata,
          Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> extraComponentIds, Map<IRequirement, Filter> requirementsFilter) {
    if (extraComponents == null || extraComponents.isEmpty()) {
      return;
    }

    SortedSet<String> componentIds = new TreeSet<String>();
    for (EnvironmentalPolicyComponent component : extraComponents) {
      SoftwarePackVersionComponent serverComponent = version.getComponentByID(component.getId());
      if (serverComponent != null) {
        componentIds.add(serverComponent.getId());
      }
    }
    addComponentRequirements(componentIds, extraComponentIds, packageRequirements, version, packageMetadata, componentMetadata, softwareDescriptions, requirementsFilter);
  }

  /**
   * Each secondary pack is pinned to the last entry of its version list. For example, a last entry
   * of "2.1.0" gives the range [2.1.0,2.1.0]. "0.0.0", or an empty list, means any version. An
   * unresolvable pack aborts the version. An eclipse-discovery secondary pack is also published as
   * a public repository. calculateRequirements then runs for the secondary version with its own
   * requested components.
   */
  protected void calculateSecondaryPackRequirements(Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories, PackageRequirements packageRequirements,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata,
          Set<SoftwarePackVersion> packVersions, Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> extraComponentIds, Map<IRequirement, Filter> requirementsFilter) {
    if (resolution.getDeliveryPackage().getSecondaryPacks() != null) {
      for (DeliveryPackageReferencedPack referencedPack : resolution.getDeliveryPackage().getSecondaryPacks()) {
        VersionRange vr = VersionRange.emptyRange;
        SortedSet<IDValue> referencedPackVersions = referencedPack.getVersions().getVersions();
        if (referencedPackVersions != null && !referencedPackVersions.isEmpty()) {
          Version v = new Version(referencedPackVersions.last().getId());
          if (v.equals(Version.emptyVersion)) {
            vr = VersionRange.emptyRange;
          } else {
            vr = new VersionRange(v, true, v, true);
          }
        }
        SoftwarePackVersion secondaryPackVersion = resolution.getPackageDependencyProvider().getPackVersion(referencedPack.getId(), vr);
        if (secondaryPackVersion == null) {
          // This is thrown inside determineRequirements' try block, so it ends up as an ERROR
          // status for the version being processed.
          throw new InvalidRequirementsException("Package " + getPackageTitle(resolution) + " requires invalid pack dependency " + referencedPack); //$NON-NLS-1$ //$NON-NLS-2$
        }
        addURIsForPack(secondaryPackVersion, uris, publicRepositories, referencedPack.getId().equals("eclipse-discovery"), false); //$NON-NLS-1$
        packVersions.add(secondaryPackVersion);
        Set<String> componentIds = new TreeSet<String>();
        SortedSet<IDValue> secondaryComponents = referencedPack.getRequirements().getComponents();
        if (secondaryComponents != null) {
          for (IDValue componentId : secondaryComponents) {
            componentIds.add(componentId.getId());
          }
        }
        calculateRequirements(secondaryPackVersion, packVersions, componentIds, uris, publicRepositories, packageRequirements, packageMetadata, componentMetadata,
                softwareDescriptions, extraComponentIds, requirementsFilter);
      }
    }
  }

  /**
   * Title used in error messages.
   */
  protected String getPackageTitle(PackageResolution resolution) {
    return resolution.getDeliveryPackage().getBranding().getTitle();
  }

  /**
   * Records pack, pack-version and license-group metrics, then adds the pack's own repository. It
   * resolves every declared pack dependency within its range, throwing if one is missing, and adds
   * the pack's IU requirements to the base package set. It then resolves the delivery package's
   * secondary packs again and adds the requested components. Resolved dependencies and secondary
   * packs go into packVersions; the version passed in is not added there by this method.
   */
  protected void calculateRequirements(SoftwarePackVersion version, Set<SoftwarePackVersion> packVersions, Set<String> componentIds, Set<RepositoryURI> uris,
          Set<PublicRepository> publicRepositories, PackageRequirements packageRequirements, SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata,
          SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata, Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> extraComponentIds,
          Map<IRequirement, Filter> requirementsFilter) {
    addMetricEntity(GlobalMetricsEntityType.PACK, version.getId(), packageMetadata);
    addMetricEntity(GlobalMetricsEntityType.PACK_VERSION, version.getId() + "::" + version.getVersion(), packageMetadata); //$NON-NLS-1$

    String licenseGroup = LicenseUtil.getLicenseGroup(version, resolution.getDeliveryPackage());
    if (licenseGroup != null && licenseGroup.length() > 0) {
      addMetricEntity(GlobalMetricsEntityType.LICENSE_GROUP, licenseGroup, packageMetadata);
      if (MyEclipsePackVersionUtil.isMyEclipse(version)) {
        addMetricEntity(GlobalMetricsEntityType.LICENSE_GROUP, MY_ECLIPSE_LICENSE_GROUP, packageMetadata);
      }
    }

    addURIsForPack(version, uris, publicRepositories, false, false);
    SoftwarePackVersionRequirements packDependencies = version.getRequirements();
    if (packDependencies != null) {
      if (packDependencies.getPacks() != null) {
        SortedSet<SoftwarePackDependency> dependencies = packDependencies.getPacks();
        // resolve the packs:
        for (SoftwarePackDependency dependency : dependencies) {
          SoftwarePackVersion packDependency = resolution.getPackageDependencyProvider().getPackVersion(dependency.getId(), dependency.getRange());
          if (packDependency == null) {
            throw new InvalidRequirementsException("Pack " + version + " requires invalid pack dependency " + dependency); //$NON-NLS-1$ //$NON-NLS-2$
          }
          // Dependencies marked artifacts-only get an ARTIFACT_ONLY repository, so no metadata is
          // loaded from them. Only eclipse-discovery is published as a public repository.
          addURIsForPack(packDependency, uris, publicRepositories, dependency.getId().equals("eclipse-discovery"), dependency.hasArtifactsOnly()); //$NON-NLS-1$
          packVersions.add(packDependency);
        }
      }
      // The pack's own capabilities and features go into the base package set and the primary-pack
      // set; no filter applies here.
      addIURequirements(packDependencies, packageRequirements.getRequirementsForBasePackage(), packageRequirements);
    }

    SortedSet<DeliveryPackageReferencedPack> referencedPacks = resolution.getDeliveryPackage().getSecondaryPacks();
    if (referencedPacks != null && !referencedPacks.isEmpty()) {
      for (DeliveryPackageReferencedPack referencedPack : referencedPacks) {
        // Unlike calculateSecondaryPackRequirements, this range spans the first to the last listed
        // version, both inclusive. For example, entries 1.0.0 and 1.2.0 give [1.0.0,1.2.0]. An
        // absent or empty list gives any version. Repeating this for each pack adds nothing new,
        // because the sets collapse duplicates.
        VersionRange vr = VersionRange.emptyRange;
        if (referencedPack.getVersions() != null && referencedPack.getVersions().getVersions() != null && !referencedPack.getVersions().getVersions().isEmpty()) {
          vr = new VersionRange(Version.parseVersion(referencedPack.getVersions().getVersions().first().getId()),
                  true,
                  Version.parseVersion(referencedPack.getVersions().getVersions().last().getId()), true);
        }

        SoftwarePackVersion packDependency = resolution.getPackageDependencyProvider().getPackVersion(referencedPack.getId(), vr);
        if (packDependency == null) {
          throw new InvalidRequirementsException("Pack " + version + " requires invalid pack dependency " + referencedPack); //$NON-NLS-1$ //$NON-NLS-2$
        }
        addURIsForPack(packDependency, uris, publicRepositories, referencedPack.getId().equals("eclipse-discovery"), false); //$NON-NLS-1$
        packVersions.add(packDependency);
      }
    }

    // addComponentRequirements empties the set it receives, so a copy is passed to keep the
    // caller's componentIds intact.
    addComponentRequirements(new TreeSet<String>(componentIds), extraComponentIds, packageRequirements, version, packageMetadata, componentMetadata, softwareDescriptions,
            requirementsFilter);

  }

  /**
   * Applies only when users may choose components. Every component of the version not yet in
   * extraComponentIds becomes optional. Passing null metadata and descriptions switches
   * addComponentRequirements to its per-component mode: the requirements are stored against each
   * component ID, and no software description is added for it.
   */
  private void addOptionalComponents(SoftwarePackVersion version, PackageRequirements requirements,
          SortedSet<String> extraComponentIds, SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata, Map<IRequirement, Filter> requirementsFilter) {
    if (resolution.getDeliveryPackage().hasUsersCanChooseComponents()) {
      SortedSet<String> optionalComponentIds = new TreeSet<String>();
      SoftwarePackVersionComponents componentsList = version.getComponents();
      // A version with no component list offers no optional components.
      if (componentsList == null) {
        return;
      }
      SortedSet<SoftwarePackVersionComponent> components = componentsList.getComponents();

      for (SoftwarePackVersionComponent component : components) {
        String componentId = component.getId();
        if (!extraComponentIds.contains(componentId)) {
          optionalComponentIds.add(componentId);
        }
      }
      if (!optionalComponentIds.isEmpty()) {
        addComponentRequirements(optionalComponentIds, extraComponentIds, requirements, version, null, componentMetadata, null, requirementsFilter);
      }
    }
  }

  /**
   * Drains componentIds as a worklist in sorted order. With non-null packageMetadata
   * (consolidated), component requirements merge into the base package set and the metric goes to
   * packageMetadata. With null packageMetadata, each component gets its own set, stored via
   * setComponentRequirements, and the metric goes to componentMetadata. Nested component IDs are
   * only passed along with that stored set; they are not added to the worklist here.
   */
  private void addComponentRequirements(SortedSet<String> componentIds, SortedSet<String> extraComponentIds, PackageRequirements packageRequirements, SoftwarePackVersion version,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, SortedSet<BundledDeliveryPackageMetricEntity> componentMetadata, Set<ISoftwareDescription> softwareDescriptions,
          Map<IRequirement, Filter> requirementsFilter) {
    while (!componentIds.isEmpty()) {
      String componentId = componentIds.first();
      componentIds.remove(componentId);
      // The ID is recorded before the existence and licence checks. A component skipped below as
      // unlicensed still counts as handled and is never offered as optional later.
      extraComponentIds.add(componentId);
      boolean consolidated = packageMetadata != null;

      if (consolidated) {
        // PACK_SOFTWARE IDs take the form "packId::componentId".
        addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, version.getId() + "::" + componentId, packageMetadata); //$NON-NLS-1$ 
      } else if (componentMetadata != null) {
        addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, version.getId() + "::" + componentId, componentMetadata); //$NON-NLS-1$ 
      }

      SoftwarePackVersionComponent component = version.getComponentByID(componentId);
      if (component == null) {
        // A requested component missing from the version aborts the whole version with an error
        // status.
        throw new InvalidRequirementsException("Pack " + version + " does not have requested component " + componentId); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // For unified pack versions, components the delivery package is not licensed for are skipped
      // after their metric has been recorded, so they add no requirements or descriptions.
      if (MyEclipsePackVersionUtil.isUnified(version)) {
        if (!MyEclipsePackVersionUtil.isComponentLicensedFor(component, resolution.getDeliveryPackage())) {
          continue;
        }
      }
      // Only unified pack versions carry an exclude-from-platform LDAP filter. It is attached to
      // every capability of the component through the shared filter map.
      Filter componentFilter = null;
      if (MyEclipsePackVersionUtil.isUnified(version)) {
        if (component.getFilters() != null && component.getFilters().getExcludeFromPlatformFilter() != null) {
          componentFilter = component.getFilters().getExcludeFromPlatformFilter().getLDAPFilter();
        }
      }

      // Descriptions are skipped for the eclipse-discovery pack itself and on the optional path,
      // where softwareDescriptions is null.
      if (softwareDescriptions != null && !"eclipse-discovery".equals(version.getId())) { //$NON-NLS-1$
        softwareDescriptions.add(new ResolvedSoftwareDescription(component.getBranding().getTitle(), version.getVersion(), componentId, version.getId(), true));
      }
      SoftwarePackVersionComponentRequirements componentRequirements = component.getRequirements();
      if (componentRequirements != null) {
        Set<IRequirement> requirements = null;
        // Consolidated mode writes straight into the base package set. Otherwise a new set
        // collects just this component's requirements.
        if (consolidated) {
          requirements = packageRequirements.getRequirementsForBasePackage();
        } else {
          requirements = new HashSet<IRequirement>();
        }
        // Besides the chosen set, addIURequirements also adds each requirement to the primary-pack
        // list. Optional component requirements are therefore recorded there too.
        addIURequirements(componentRequirements, requirements, packageRequirements, componentFilter, requirementsFilter);

        SortedSet<String> nestedComponents = null;
        if (componentRequirements.getComponents() != null) {
          nestedComponents = new TreeSet<String>();
          for (IDValue nestedComponent : componentRequirements.getComponents()) {
            nestedComponents.add(nestedComponent.getId());
          }
        }
        // A component without requirements stores no entry, even in per-component mode.
        if (!consolidated) {
          packageRequirements.setComponentRequirements(componentId, requirements, nestedComponents);
        }
      }
    }
  }

  /**
   * The entity type is stored as the enum constant's name. Callers must pass a non-null set. The
   * sorted set decides, through the entity's ordering, whether a repeated type and ID pair is kept
   * once.
   */
  protected void addMetricEntity(GlobalMetricsEntityType type, String id, SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata) {
    BundledDeliveryPackageMetricEntity entity = new BundledDeliveryPackageMetricEntity();
    entity.setType(type.name());
    entity.setId(id);

    packageMetadata.add(entity);
  }

  /**
   * For each included IU that the ignore hook does not drop, its repositories are added once per
   * "from:reference:version" key, for example "LIBRARY:lib-a:1.0.0". A requirement is then built.
   * Library IUs get a range from the library's site IUs plus requirements for the library's extra
   * exposed IUs. Pack IUs are pinned to the requested version, or else to the site IU's version,
   * or else accept any version.
   */
  protected void calculateExtraRequirements(SortedSet<DeliveryPackageIncludeExposedIU> extraRequirementIUs, SoftwarePackVersion version, Set<RepositoryURI> uris,
          Set<PublicRepository> publicRepositories, PackageRequirements packageRequirements, SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata,
          Set<ISoftwareDescription> softwareDescriptions, Set<SoftwarePackVersion> packVersions) {
    if (extraRequirementIUs == null || extraRequirementIUs.isEmpty()) {
      return;
    }
    Set<String> cached = new HashSet<String>();
    for (DeliveryPackageIncludeExposedIU iu : extraRequirementIUs) {
      if (ignoreSoftwareFrom(iu.getFrom(), iu.getReference())) {
        continue;
      }
      String key = iu.getFrom().name() + ":" + iu.getReference() + ":" + iu.getVersion(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      if (!cached.contains(key)) {
        addURIsForExtraIU(iu, version, uris, publicRepositories, packageMetadata);
        cached.add(key);
      }
      VersionRange vr = null;
      // Version 0.0.0 is treated like no version, meaning any. Otherwise the range is exact, for
      // example 1.2.3 gives [1.2.3,1.2.3].
      if (iu.getVersion() != null && !iu.getVersion().equals(Version.emptyVersion)) {
        vr = new VersionRange(iu.getVersion(), true, iu.getVersion(), true);
      }
      String exposedSoftwareId = iu.getId();
      if (IncludeFrom.LIBRARY == iu.getFrom()) {
        ThirdPartyLibraryVersion thirdPartyVersion = resolution.getPackageDependencyProvider().getThirdPartyLibraryVersion(iu.getReference(), vr);
        IRequirement requirement = requirementFor(thirdPartyVersion, exposedSoftwareId);
        packageRequirements.add(requirement);
        // The description is built from the requirement itself and labelled "thirdparty". The
        // final false marks it as not coming from a component.
        softwareDescriptions.add(new LazyP2SoftwareDescription(requirement, thirdPartyVersion.getId(), "thirdparty", false)); //$NON-NLS-1$

        Set<ExposedIU> extraExposedIUs = ThirdPartyLibrarySoftwareUtil.getExtraExposedIUs(exposedSoftwareId, iu.getReference(), vr, resolution.getPackageDependencyProvider());
        for (ExposedIU extraIU : extraExposedIUs) {
          packageRequirements.add(requirementFor(thirdPartyVersion, extraIU.getInstallableUnitId()));
        }
      }
      if (IncludeFrom.PACK == iu.getFrom()) {
        SoftwarePackVersion pack = null;
        // An already resolved pack with the same ID is preferred even if its version differs from
        // vr. The provider is asked only when none was resolved.
        for (SoftwarePackVersion packV : packVersions) {
          if (packV.getId().equals(iu.getReference())) {
            pack = packV;
            break;
          }
        }
        if (pack == null) {
          pack = resolution.getPackageDependencyProvider().getPackVersion(iu.getReference(), vr);
        }
        if (pack == null) {
          throw new InvalidRequirementsException("Unable to find pack " + iu.getReference() + " for package " + resolution.getDeliveryPackage().getBranding().getTitle());
        }
        org.eclipse.equinox.p2.metadata.VersionRange p2Vr = null;
        if (vr != null) {
          // The OSGi range is converted to a p2 range through its string form, for example
          // "[1.2.3,1.2.3]".
          p2Vr = new org.eclipse.equinox.p2.metadata.VersionRange(vr.toString());
        } else {
          // lookup the exposed software version in the pack
          SiteIUsDecorator decorator = pack.getDecorator(SiteIUsDecorator.class, null);
          // The pack version is expected to carry a SiteIUsDecorator. When its site IU list is
          // null, or has no entry for the ID, p2Vr stays null and the warning below applies.
          InstallableUnitIDs ius = decorator.getSiteIUs();
          if (ius != null) {
            SortedSet<InstallableUnitID> exposedSoftwares = ius.getIU(exposedSoftwareId, iu.getVersion());
            if (exposedSoftwares != null) {
              // Takes the last matching site IU in the set's order and pins the requirement to
              // exactly that version.
              org.eclipse.equinox.p2.metadata.Version p2Version = org.eclipse.equinox.p2.metadata.Version.parseVersion(exposedSoftwares.last().getVersion().toString());
              p2Vr = new org.eclipse.equinox.p2.metadata.VersionRange(p2Version, true, p2Version, true);
            }
          }
        }
        if (p2Vr == null) {
          DeliveryLog.io().log(
                  Level.WARNING,
                  new StringBuilder().append("Unable to find corresponding IU in software pack ").append(pack.getBranding().getTitle()).append(" version ").append(pack.getVersion()) //$NON-NLS-1$ //$NON-NLS-2$
                          .append(" -- looking for IU: ").append(exposedSoftwareId).toString()); //$NON-NLS-1$
          // Empty range means any version of the IU is accepted, so resolution can still proceed
          // after the warning.
          p2Vr = org.eclipse.equinox.p2.metadata.VersionRange.emptyRange;
        }
        // The IU namespace requirement is neither optional nor multiple and has no filter.
        IRequirement requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", exposedSoftwareId, p2Vr, null, false, false); //$NON-NLS-1$
        packageRequirements.add(requirement);
        
        softwareDescriptions.add(new LazyP2SoftwareDescription(requirement, iu.getReference(), "pack", false)); //$NON-NLS-1$
      }
    }
  }

  /**
   * Hook for subclasses. Returning true drops the IU entirely: no repositories, metrics,
   * requirement or description are added for it.
   */
  protected boolean ignoreSoftwareFrom(IncludeFrom from, String reference) {
    return false;
  }

  /**
   * The range spans the first to the last site IU of the library matching the ID, whatever their
   * versions. For example, site IUs 1.0.0 and 1.2.0 give [1.0.0,1.2.0]. With no match the method
   * logs a warning and creates the requirement without a range.
   */
  protected IRequirement requirementFor(ThirdPartyLibraryVersion thirdPartyVersion, String exposedSoftwareId) {
    // lookup the exposed software version in the third-party library
    org.eclipse.equinox.p2.metadata.VersionRange p2Vr = null;
    SiteIUsDecorator decorator = thirdPartyVersion.getDecorator(SiteIUsDecorator.class, null);
    InstallableUnitIDs ius = decorator.getSiteIUs();
    if (ius != null) {
      SortedSet<InstallableUnitID> exposedSoftwares = ius.getIU(exposedSoftwareId, null);
      if (exposedSoftwares != null) {
        InstallableUnitID minId = exposedSoftwares.first();
        InstallableUnitID maxId = exposedSoftwares.last();
        org.eclipse.equinox.p2.metadata.Version p2Version = org.eclipse.equinox.p2.metadata.Version.parseVersion(minId.getVersion().toString());
        org.eclipse.equinox.p2.metadata.Version p2MaxVersion = org.eclipse.equinox.p2.metadata.Version.parseVersion(maxId.getVersion().toString());
        p2Vr = new org.eclipse.equinox.p2.metadata.VersionRange(p2Version, true, p2MaxVersion, true);
      }
    }
    if (p2Vr == null) {
      DeliveryLog.io().log(
              Level.WARNING,
              new StringBuilder().append("Unable to find corresponding IU in third-party library ").append(thirdPartyVersion.getTitle()).append(" version ") //$NON-NLS-1$ //$NON-NLS-2$
                      .append(thirdPartyVersion.getVersion()).append(" -- looking for IU: ").append(exposedSoftwareId).toString()); //$NON-NLS-1$
    }
    return MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", exposedSoftwareId, p2Vr, null, false, false); //$NON-NLS-1$
  }

  /**
   * Each entry is resolved against its pack with no version constraint. A missing or 0.0.0 version
   * picks the last exposed software version, and an explicit version must appear among the exposed
   * versions. The exposed software must exist, have installable roots and be visible for the
   * resolved packs. Only the installable root named by the matching visibility contributes
   * repositories, greedy requirements, a description and the chosen optional requirements.
   */
  protected void calculateExtraSoftwareRequirements(SortedSet<DeliveryPackageIncludeExposedSoftware> includeExtraSoftware, SoftwarePackVersion version,
          Set<SoftwarePackVersion> packVersions, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories, PackageRequirements packageRequirements,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, Set<ISoftwareDescription> softwareDescriptions) throws InvalidRequirementsException {
    if (includeExtraSoftware == null || includeExtraSoftware.isEmpty())
      return;

    SortedSet<ExposedSoftware> processedExposedSoftware = new TreeSet<ExposedSoftware>();
    for (DeliveryPackageIncludeExposedSoftware dpSoftware : includeExtraSoftware) {
      // Works on a clone so that setVersion below does not change the delivery package's own
      // model.
      dpSoftware = dpSoftware.clone();
      SoftwarePackVersion softwarePack = resolution.getPackageDependencyProvider().getPackVersion(dpSoftware.getReference(), VersionRange.emptyRange);
      if (softwarePack == null) {
        throw new InvalidRequirementsException(MessageFormat.format("Unable to find version {0} of Software {1}-{2}", String.valueOf(dpSoftware.getVersion()),
                getSoftwareName(dpSoftware, softwarePack), dpSoftware.getId()));
      }
      if (dpSoftware.getVersion() == null || Version.emptyVersion.equals(dpSoftware.getVersion())) {
        SortedSet<SoftwarePackVersion> versions = softwarePack.getSoftwarePack().getVersions();
        SortedSet<Version> exposedSoftwareVersions = getExposedSoftwareVersions(dpSoftware, resolution.getPackageDependencyProvider(), versions, resolution.getDeliveryPackage(),
                packVersions);
        // An empty version set makes last() throw NoSuchElementException, which
        // determineRequirements records as an error for this version.
        Version last = exposedSoftwareVersions.last();
        dpSoftware.setVersion(last);
      } else {
        SortedSet<SoftwarePackVersion> versions = softwarePack.getSoftwarePack().getVersions();
        SortedSet<Version> exposedSoftwareVersions = getExposedSoftwareVersions(dpSoftware, resolution.getPackageDependencyProvider(), versions, resolution.getDeliveryPackage(),
                packVersions);
        if (!exposedSoftwareVersions.contains(dpSoftware.getVersion())) {
          throw new InvalidRequirementsException(MessageFormat.format("Invalid software {0}-{1} version {2} for package {3}", dpSoftware.getId(),
                  getSoftwareName(dpSoftware, softwarePack), dpSoftware.getVersion().toString(), resolution.getDeliveryPackage().getBranding().getTitle()));
        }
      }

      ExposedSoftwareReference ref = new ExposedSoftwareReference();
      ref.setSoftwareId(dpSoftware.getId());
      ExposedSoftware exposedSoftware = softwarePack.getSoftwarePack().getExposedSoftwareByIDVersion(dpSoftware.getId(), dpSoftware.getVersion());
      if (exposedSoftware == null) {
        throw new InvalidRequirementsException(MessageFormat.format("Invalid software {0}-{1} version {2} for package {3}", dpSoftware.getId(),
                getSoftwareName(dpSoftware, softwarePack), dpSoftware.getVersion().toString(), resolution.getDeliveryPackage().getBranding().getTitle()));
      }
      // The same exposed software reached through two entries is handled only once. The set is
      // filled by addURIsForExtraSoftware.
      if (processedExposedSoftware.contains(exposedSoftware)) {
        continue;
      }

      if (exposedSoftware.getInstallableRoots() == null || exposedSoftware.getInstallableRoots().isEmpty()) {
        throw new InvalidRequirementsException(MessageFormat.format("Invalid software {0}-{1} does not have installable roots", dpSoftware.getId(),
                getSoftwareName(dpSoftware, softwarePack)));
      }

      // A null visibility means either that no include rule matched a resolved pack or that an
      // exclude rule named the base version's pack.
      Visibility visibility = getVisibility(version, packVersions, exposedSoftware);
      if (visibility == null) {
        throw new InvalidRequirementsException(MessageFormat.format("Software {0}-{1} is not available for the base pack for the package", dpSoftware.getId(),
                getSoftwareName(dpSoftware, softwarePack)));
      }
      for (InstallableRoot installableRoot : exposedSoftware.getInstallableRoots()) {
        if (installableRoot.getId().equals(visibility.getRootId())) {
          // Repositories come from the pack version that owns the exposed software, reached
          // through its parent, not from the version found by the lookup above.
          addURIsForExtraSoftware(processedExposedSoftware, exposedSoftware, installableRoot, (SoftwarePackVersion) exposedSoftware.getParent(), uris, publicRepositories,
                  packageMetadata);
          for (Requirement requirement : installableRoot.getRequirements()) {
            // Each end keeps the source range's bound. For example, [1.0.0,2.0.0) stays
            // [1.0.0,2.0.0). These requirements are created greedy.
            packageRequirements.add(MetadataFactory.createRequirement(requirement.getNamespace(), requirement.getName(),
                    new org.eclipse.equinox.p2.metadata.VersionRange(org.eclipse.equinox.p2.metadata.Version.parseVersion(requirement.getVersionRange().getMinimum().toString()), requirement.getVersionRange().getIncludeMinimum(),
                            org.eclipse.equinox.p2.metadata.Version.parseVersion(requirement.getVersionRange().getMaximum().toString()), requirement.getVersionRange().getIncludeMaximum()), requirement.getFilter(), false,
                    false, true));
          }

          // The final false distinguishes extra software from component descriptions, which pass
          // true.
          softwareDescriptions.add(new ResolvedSoftwareDescription(exposedSoftware.getName(), installableRoot.getVersion(), exposedSoftware.getSoftwareId(), softwarePack.getId(), false));

          // An optional requirement is added only when the package lists its ID. The first root
          // requirement with that ID wins, and its bounds are kept exactly, as with the mandatory
          // ones.
          if (dpSoftware.getOptional() != null && installableRoot.getOptionalRequirements() != null) {
            for (IDValue optionalId : dpSoftware.getOptional()) {
              for (OptionalRequirement requirement : installableRoot.getOptionalRequirements()) {
                if (requirement.getId().equals(optionalId.getId())) {
                  packageRequirements.add(MetadataFactory.createRequirement(requirement.getNamespace(), requirement.getName(),
                          new org.eclipse.equinox.p2.metadata.VersionRange(org.eclipse.equinox.p2.metadata.Version.parseVersion(requirement.getVersionRange().getMinimum().toString()), requirement.getVersionRange().getIncludeMinimum(),
                                  org.eclipse.equinox.p2.metadata.Version.parseVersion(requirement.getVersionRange().getMaximum().toString()), requirement.getVersionRange().getIncludeMaximum()), requirement.getFilter(), false,
                          false, true));
                  break;
                }
              }
            }
          }
        }
      }

    }
  }

  /**
   * If an eclipse-discovery pack was resolved, the first one found is passed to the helper's
   * overload that also takes that pack version. Otherwise the plain overload is used.
   */
  protected SortedSet<Version> getExposedSoftwareVersions(DeliveryPackageIncludeExposedSoftware dpSoftware, IPackageDependencyProvider packageDependencyProvider,
          SortedSet<SoftwarePackVersion> versions, DeliveryPackage packageDel, Set<SoftwarePackVersion> packVersions) {
    if (packVersions != null) {
      for (SoftwarePackVersion version : packVersions) {
        if (version.getId().equals("eclipse-discovery")) { //$NON-NLS-1$
          return ExposedSoftwareVersionHelper.getExposedSoftwareVersions(dpSoftware, packageDependencyProvider, versions, packageDel, version);
        }
      }

    }
    return ExposedSoftwareVersionHelper.getExposedSoftwareVersions(dpSoftware, packageDependencyProvider, versions, packageDel);
  }

  /**
   * Display name for error messages. It falls back to the software ID when the pack is null or
   * exposes no software with that ID.
   */
  protected String getSoftwareName(DeliveryPackageIncludeExposedSoftware dpSoftware, SoftwarePackVersion softwarePack) {
    if (softwarePack == null) {
      return dpSoftware.getId();
    }

    ExposedSoftwareReference ref = new ExposedSoftwareReference();
    ref.setSoftwareId(dpSoftware.getId());
    ExposedSoftware exposedSoftwareByReference = softwarePack.getExposedSoftwareByReference(ref);
    return exposedSoftwareByReference != null ? exposedSoftwareByReference.getName() : dpSoftware.getId();
  }

  /**
   * Checks every resolved pack version against each visibility's include rules. An exclude rule
   * naming the base version's software pack returns null straight away, because matchingVisibility
   * is never assigned. Otherwise the first include rule whose pack ID matches and whose range
   * contains that pack's version wins. For example, a rule for eclipse-discovery [4.7,4.9) with
   * eclipse-discovery 4.8.0 resolved selects that visibility. Visibilities without include rules
   * are ignored.
   */
  protected Visibility getVisibility(SoftwarePackVersion version, Set<SoftwarePackVersion> packVersions, ExposedSoftware exposedSoftware) {
    Visibility matchingVisibility = null;
    for (SoftwarePackVersion packVersion : packVersions) {
      if (exposedSoftware.getVisibilities() != null) {
        for (Visibility visibility : exposedSoftware.getVisibilities()) {
          if (visibility.getIncludeIfs() == null) {
            continue;
          }
          for (IncludeIf includeIf : visibility.getIncludeIfs()) {
            if (includeIf.getExcludeIfs() != null) {
              for (ExcludeIf excludeIf : includeIf.getExcludeIfs()) {
                if (version.getSoftwarePack().getId().equals(excludeIf.getPackId())) {
                  return matchingVisibility;
                }
              }
            }
            if (packVersion.getId().equals(includeIf.getPackId()) && includeIf.getVersionRange().isIncluded(packVersion.getVersion())) {
              return visibility;
            }
          }
        }
      }
    }
    return matchingVisibility;
  }

  /**
   * Deduplicated per exposed software. The first call records the PACK_SOFTWARE ("packId::name"),
   * PACK and PACK_VERSION metrics and adds the root's repositories; later calls for the same
   * software do nothing.
   */
  protected void addURIsForExtraSoftware(Set<ExposedSoftware> processedExposedSoftware, ExposedSoftware exposedSoftware, InstallableRoot installableRoot,
          SoftwarePackVersion softwarePackVersion, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories, SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata) {
    if (processedExposedSoftware.contains(exposedSoftware)) {
      return;
    }
    processedExposedSoftware.add(exposedSoftware);
    String id = softwarePackVersion.getId() + "::" + exposedSoftware.getName(); //$NON-NLS-1$
    addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, id, packageMetadata);
    addMetricEntity(GlobalMetricsEntityType.PACK, softwarePackVersion.getId(), packageMetadata);
    addMetricEntity(GlobalMetricsEntityType.PACK_VERSION, softwarePackVersion.getId() + "::" + softwarePackVersion.getVersion(), packageMetadata);

    addExtraSoftwareURIsForPackVersion(installableRoot, softwarePackVersion, exposedSoftware, uris, publicRepositories);
  }

  /**
   * Metadata sites become METADATA_ONLY repositories and artifact sites ARTIFACT_ONLY ones. A
   * malformed URI aborts the version as an InvalidRequirementsException.
   */
  protected void addExtraSoftwareURIsForPackVersion(InstallableRoot root, SoftwarePackVersion softwarePackVersion, ExposedSoftware exposedSoftware, Set<RepositoryURI> uris,
          Set<PublicRepository> publicRepositories) {
    try {
      if (root.getMetadata() != null) {
        for (LocalUpdateSite site : root.getMetadata()) {
          uris.add(new RepositoryURI(uriProvider.getPopularSoftwareUriForOnlineInstallsAndUpgrades(softwarePackVersion, site), uriProvider.getPopularSoftwareUriForResolutionAndBuild(
                  softwarePackVersion, site), RepositoryMode.METADATA_ONLY));
        }
      }
      if (root.getArtifacts() != null) {
        for (LocalUpdateSite site : root.getArtifacts()) {
          uris.add(new RepositoryURI(uriProvider.getPopularSoftwareUriForOnlineInstallsAndUpgrades(softwarePackVersion, site), uriProvider.getPopularSoftwareUriForResolutionAndBuild(
                  softwarePackVersion, site), RepositoryMode.ARTIFACT_ONLY));
        }
      }
    } catch (URISyntaxException e) {
      throw new InvalidRequirementsException("Unable to determine URI of pack " + softwarePackVersion, e);
    }
  }

  /**
   * Same as the full overload, with no component filter recorded.
   */
  protected void addIURequirements(IURequirements iuRequirements, Set<IRequirement> requirements, PackageRequirements packageRequirements) {
    addIURequirements(iuRequirements, requirements, packageRequirements, null, null);
  }

  /**
   * Capabilities keep their own namespace, range and filter. Features become IU requirements on
   * "id.feature.group", using the feature's range or else an exact pin to its version. For
   * example, feature "x" at 1.2.0 with no range gives "x.feature.group" [1.2.0,1.2.0]. Every
   * requirement goes into the given set and the primary-pack list, and all of them are greedy. The
   * filter map is written only when both a filter and a map are supplied.
   */
  protected void addIURequirements(IURequirements iuRequirements, Set<IRequirement> requirements, PackageRequirements packageRequirements, Filter requirementFilterString,
          Map<IRequirement, Filter> requirementsFilter) {
    Set<IURequiredCapability> iuDependencies = iuRequirements.getCapabilities();
    if (iuDependencies != null) {
      for (IURequiredCapability dependency : iuDependencies) {
        IRequirement requiredCapability = MetadataFactory.createRequirement(dependency.getNamespace(), dependency.getId(),
                toRange(dependency.getRange()), dependency.getFilter(), false, false, true);
        requirements.add(requiredCapability);
        packageRequirements.addRequirementForPrimaryPack(requiredCapability);
        if (requirementFilterString != null && requirementsFilter != null) {
          requirementsFilter.put(requiredCapability, requirementFilterString);
        }
      }
    }
    Set<FeatureCapability> featureDependencies = iuRequirements.getFeatures();
    if (featureDependencies != null) {
      // install matching VERSION of .feature.group
      for (FeatureCapability dependency : featureDependencies) {
        IRequirement requiredCapability = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
                dependency.getId() + ".feature.group", dependency.getRange() != null ? toRange(dependency.getRange().toString()) : toRange("[" + dependency.getVersion() + "," + dependency.getVersion() + "]"), //$NON-NLS-1$ 
                dependency.getFilter(), false, false, true);
        requirements.add(requiredCapability);
        packageRequirements.addRequirementForPrimaryPack(requiredCapability);
        if (requirementFilterString != null && requirementsFilter != null) {
          // Feature entries are keyed by a copy with any-version range, while capability entries
          // above are keyed by the exact requirement.
          requirementsFilter.put(loosenRequirementVersionRange(requiredCapability), requirementFilterString);
        }
      }
    }
  }

  /**
   * Rebuilds the requirement with the same namespace, name and filter but an empty range. The cast
   * fails with ClassCastException for requirements that are not IRequiredCapability instances.
   */
  private IRequirement loosenRequirementVersionRange(IRequirement req) {
    IRequiredCapability cap = (IRequiredCapability) req;
    return MetadataFactory.createRequirement(cap.getNamespace(), cap.getName(), org.eclipse.equinox.p2.metadata.VersionRange.emptyRange, cap.getFilter(), false, false);
  }

  protected org.eclipse.equinox.p2.metadata.VersionRange toRange(String versionRange) {
    return new org.eclipse.equinox.p2.metadata.VersionRange(versionRange);
  }

  /**
   * The OSGi range is converted through its string form, the same way calculateExtraRequirements
   * does.
   */
  protected org.eclipse.equinox.p2.metadata.VersionRange toRange(VersionRange osgiVersionRange) {
    return new org.eclipse.equinox.p2.metadata.VersionRange(osgiVersionRange.toString());
  }

  /**
   * Library IUs always add their library's repositories. Pack IUs add nothing when the pack is
   * already a direct dependency of the version or a secondary pack of the delivery package,
   * because those repositories are added elsewhere. Otherwise the pack is pinned to the requested
   * version, with 0.0.0 or none meaning any. Other IncludeFrom values add nothing.
   */
  protected void addURIsForExtraIU(DeliveryPackageIncludeExposedIU iu, SoftwarePackVersion version, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata) {
    String reference = iu.getReference();
    Version versionReq = iu.getVersion();

    IncludeFrom from = iu.getFrom();
    switch (from) {
      case LIBRARY:
        addURIsForExtraLibrarySoftware(iu, uris, publicRepositories, packageMetadata, reference, versionReq);
        break;
      case PACK:
        if (version.getRequirements() != null && version.getRequirements().getPacks() != null) {
          for (SoftwarePackDependency dependency : version.getRequirements().getPacks()) {
            if (dependency.getId().equals(reference)) {
              // pack is already a dependency of this version
              return;
            }
          }
        }
        SortedSet<DeliveryPackageReferencedPack> references = resolution.getDeliveryPackage().getSecondaryPacks();
        if (references != null && !references.isEmpty()) {
          for (DeliveryPackageReferencedPack ref : references) {
            if (ref.getId().equals(reference)) {
              return;
            }
          }
        }
        VersionRange vr = null;
        if (versionReq != null && !versionReq.equals(Version.emptyVersion)) {
          vr = new VersionRange(versionReq, true, versionReq, true);
        }
        addURIsForExtraPackSoftware(iu, uris, publicRepositories, packageMetadata, reference, versionReq, vr);
        break;
      default:
        break;
    }
  }

  protected void addURIsForExtraPackSoftware(DeliveryPackageIncludeExposedIU iu, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, String reference, Version versionReq, VersionRange vr) {
    SoftwarePackVersion packVersion = resolution.getPackageDependencyProvider().getPackVersion(reference, vr);
    if (packVersion == null) {
      // IllegalArgumentException, not InvalidRequirementsException, so determineRequirements
      // records it with its cause attached.
      throw new IllegalArgumentException("Unable to find required pack " + reference + "/" + versionReq);
    }
    // Metric IDs use the reference and the resolved version, for example "pack-a::2.0.0", and
    // "pack-a::iuId" for the software.
    addMetricEntity(GlobalMetricsEntityType.PACK, reference, packageMetadata);
    addMetricEntity(GlobalMetricsEntityType.PACK_VERSION, reference + "::" + packVersion.getVersion(), packageMetadata); //$NON-NLS-1$

    String id = reference + "::" + iu.getId(); //$NON-NLS-1$
    addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, id, packageMetadata);
    addURIsForPack(packVersion, uris, publicRepositories, false, false);
  }

  /**
   * Resolves the library at the requested version, or any version when 0.0.0 or none is given, and
   * throws IllegalArgumentException if it is missing. It then adds its repositories and records
   * LIBRARY, LIBRARY_VERSION and LIBRARY_SOFTWARE metrics. The software metric ID converts the IU
   * ID through MetricIDService before prefixing the reference.
   */
  protected void addURIsForExtraLibrarySoftware(DeliveryPackageIncludeExposedIU iu, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories,
          SortedSet<BundledDeliveryPackageMetricEntity> packageMetadata, String reference, Version versionReq) {
    VersionRange vr = null;
    if (versionReq != null && !versionReq.equals(Version.emptyVersion)) {
      vr = new VersionRange(versionReq, true, versionReq, true);
    }

    ThirdPartyLibraryVersion libraryVersion = resolution.getPackageDependencyProvider().getThirdPartyLibraryVersion(reference, vr);

    if (libraryVersion == null) {
      throw new IllegalArgumentException("Unable to find required library " + reference + "/" + versionReq);
    }
    addURIsForThirdPartyLibrary(libraryVersion, uris, publicRepositories);

    addMetricEntity(GlobalMetricsEntityType.LIBRARY, reference, packageMetadata);
    addMetricEntity(GlobalMetricsEntityType.LIBRARY_VERSION, reference + "::" + libraryVersion.getVersion(), packageMetadata); //$NON-NLS-1$        

    String id = reference + "::" + MetricIDService.installableUnitIDToMetricID(iu.getId(), 16); //$NON-NLS-1$
    addMetricEntity(GlobalMetricsEntityType.LIBRARY_SOFTWARE, id, packageMetadata);
  }

  /**
   * A library repository is always published as public, titled with the library's title, and is
   * added as a metadata-and-artifact repository.
   */
  protected void addURIsForThirdPartyLibrary(ThirdPartyLibraryVersion libraryVersion, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories) {
    try {
      publicRepositories.add(new PublicRepository(uriProvider.getLibraryUriForOnlineInstallsAndUpgrades(libraryVersion), libraryVersion.getTitle()));
      uris.add(new RepositoryURI(uriProvider.getLibraryUriForOnlineInstallsAndUpgrades(libraryVersion), uriProvider.getLibraryUriForResolutionAndBuild(libraryVersion),
              RepositoryMode.METADATA_AND_ARTIFACT));
    } catch (URISyntaxException e) {
      throw new InvalidRequirementsException("Unable to determine URI of library " + libraryVersion, e);
    }
  }

  /**
   * Publishing is chosen by the caller, which passes true only for eclipse-discovery. artifactOnly
   * selects ARTIFACT_ONLY instead of METADATA_AND_ARTIFACT.
   */
  protected void addURIsForPack(SoftwarePackVersion softwarePackVersion, Set<RepositoryURI> uris, Set<PublicRepository> publicRepositories, boolean addToPublic,
          boolean artifactOnly) {
    try {
      if (addToPublic) {
        publicRepositories.add(new PublicRepository(uriProvider.getPackUriForOnlineInstallsAndUpgrades(softwarePackVersion), softwarePackVersion.getBranding().getTitle()));
      }
      uris.add(new RepositoryURI(uriProvider.getPackUriForOnlineInstallsAndUpgrades(softwarePackVersion), uriProvider.getPackUriForResolutionAndBuild(softwarePackVersion),
              artifactOnly ? RepositoryMode.ARTIFACT_ONLY : RepositoryMode.METADATA_AND_ARTIFACT));
    } catch (URISyntaxException e) {
      throw new InvalidRequirementsException("Unable to determine URI of pack " + softwarePackVersion, e);
    }
  }

  /**
   * The base runtime repository is always added. With a version, the dependencies site is added
   * twice with the same online URI: once as ARTIFACT_ONLY using the build URI produced with true,
   * and once as METADATA_ONLY using the one produced with false.
   */
  protected void addURIsForPackageRuntime(Set<RepositoryURI> uris, String version) {
    try {
      uris.add(new RepositoryURI(uriProvider.getRuntimeUriForOnlineInstallsAndUpgrades(), uriProvider.getRuntimeUriForResolutionAndBuild(), RepositoryMode.METADATA_AND_ARTIFACT));
      if (version != null) {
        uris.add(new RepositoryURI(uriProvider.getRuntimeDependenciesUriForOnlineInstallsAndUpgrades(version), uriProvider.getRuntimeDependenciesUriForResolutionAndBuild(version, true),
                RepositoryMode.ARTIFACT_ONLY));
        uris.add(new RepositoryURI(uriProvider.getRuntimeDependenciesUriForOnlineInstallsAndUpgrades(version), uriProvider.getRuntimeDependenciesUriForResolutionAndBuild(version, false),
                RepositoryMode.METADATA_ONLY));
      }
    } catch (URISyntaxException e) {
      throw new InvalidRequirementsException("Unable to determine URI of package runtime site", e);
    }
  }

  /**
   * RCP products with NO_UPDATES get nothing, not even workspace task groups. Otherwise workspace
   * task groups are added, then exactly one branch applies. SWT/JFace RCP products get the API
   * group. Other RCP products without UPDATES_UI get the runtime API group. Non-RCP packages and
   * UPDATES_UI get the runtime group plus optional groups for components, site, dropins, support
   * and catalog. Every requirement is unranged, unfiltered and mandatory.
   */
  protected void addRequirementsForPackageRuntime(PackageRequirements requirements) {
    if (resolution.getDeliveryPackage().isRCPProductEnabled() && resolution.getDeliveryPackage().getRCPProduct().getUpdatesMode() == DeliveryPackageRCPUpdatesMode.NO_UPDATES)
      return;
    addRequirementsForWorkspaceTasks(requirements);

    if (resolution.getDeliveryPackage().isRCPProductEnabled() && resolution.getDeliveryPackage().getRCPProduct().getTechnology() == DeliveryPackageRCPTechnology.SWT_JFACE_BASED) {
      IRequirement requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.api.group" //$NON-NLS-1$
              , null, null, false, false);
      requirements.add(requirement);
      requirements.addRequirementForPrimaryPack(requirement);
    } else if (resolution.getDeliveryPackage().isRCPProductEnabled() && resolution.getDeliveryPackage().getRCPProduct().getUpdatesMode() != DeliveryPackageRCPUpdatesMode.UPDATES_UI) {
      IRequirement requirement1 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime.api.group" //$NON-NLS-1$
              , null, null, false, false);
      requirements.add(requirement1);
      requirements.addRequirementForPrimaryPack(requirement1);
    } else {
      IRequirement requirement1 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime.group" //$NON-NLS-1$
              , null, null, false, false);
      requirements.add(requirement1);
      requirements.addRequirementForPrimaryPack(requirement1);

      if (resolution.getDeliveryPackage().hasUsersCanChooseComponents()) {
        IRequirement requirement2 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
                "com.privavik.pulse.client.delivery.package.runtime.components.group", null, null, //$NON-NLS-1$
                false, false);
        requirements.add(requirement2);
        requirements.addRequirementForPrimaryPack(requirement2);
      }

      // The catalog group is needed when an enabled marketplace with an ID is configured, or when
      // the security policy allows non-secure sources.
      boolean hasCatalog = resolution.getDeliveryPackage().getMarketplace() != null && !resolution.getDeliveryPackage().getMarketplace().hasDisabled()
              && resolution.getDeliveryPackage().getMarketplace().getMarketplaceId() != null;
      // The security policy IDValue is dereferenced without a null check; only its ID may be null.
      IDValue policyId = resolution.getDeliveryPackage().getPolicies().getSecurityPolicy();
      if (policyId.getId() != null) {
        SecurityPolicy securityPolicy = resolution.getPackageDependencyProvider().getSecurityPolicy(policyId.getId());
        if (securityPolicy != null) {
          // The site group is added only when end-user site installs are configured and not set to
          // none.
          if (securityPolicy.hasEndUserFromSite() && !securityPolicy.getEndUserFromSite().hasNone()) {
            IRequirement requirement3 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
                    "com.privavik.pulse.client.delivery.package.runtime.site.group" //$NON-NLS-1$
                    , null, null, false, false);
            requirements.add(requirement3);
            requirements.addRequirementForPrimaryPack(requirement3);
          }
          if (securityPolicy.hasEndUserFromDropins()) {
            IRequirement requirement4 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
                    "com.privavik.pulse.client.delivery.package.runtime.dropins.group" //$NON-NLS-1$
                    , null, null, false, false);
            requirements.add(requirement4);
            requirements.addRequirementForPrimaryPack(requirement4);
          }
          if (securityPolicy.hasFromNonSecure()) {
            hasCatalog = true;
          }
          if (securityPolicy.hasSupportEnabled()) {
            IRequirement requirement5 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
                    "com.privavik.pulse.client.delivery.package.runtime.usersupport.group" //$NON-NLS-1$
                    , null, null, false, false);
            requirements.add(requirement5);
            requirements.addRequirementForPrimaryPack(requirement5);
          }
        }
      }
      if (hasCatalog) {
        IRequirement requirement6 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
                "com.privavik.pulse.client.delivery.package.runtime.catalog.group" //$NON-NLS-1$
                , null, null, false, false);
        requirements.add(requirement6);
        requirements.addRequirementForPrimaryPack(requirement6);
      }
    }
  }

  /**
   * Maps workspace task file extensions to runtime groups: git to git, psf to team, kbd to
   * keybinding, wrkspc to resources and targetplatform to pde. For example, a task
   * "setup/projects.psf" adds "...runtime.team.group".
   */
  protected void addRequirementsForWorkspaceTasks(PackageRequirements requirements) {
    Set<String> taskExtensions = determineWorkspaceTaskExtensions();
    if (taskExtensions.contains("git")) { //$NON-NLS-1$
      String taskSuffix = "git"; //$NON-NLS-1$
      IRequirement requirement7 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime." + taskSuffix + ".group" //$NON-NLS-1$ //$NON-NLS-2$ 
              , null, null, false, false);
      requirements.add(requirement7);
      requirements.addRequirementForPrimaryPack(requirement7);
    }
    if (taskExtensions.contains("psf")) { //$NON-NLS-1$
      String taskSuffix = "team"; //$NON-NLS-1$
      IRequirement requirement8 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime." + taskSuffix + ".group" //$NON-NLS-1$ //$NON-NLS-2$ 
              , null, null, false, false);
      requirements.add(requirement8);
      requirements.addRequirementForPrimaryPack(requirement8);
    }
    if (taskExtensions.contains("kbd")) { //$NON-NLS-1$
      String taskSuffix = "keybinding";//$NON-NLS-1$
      
      IRequirement requirement9 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime." + taskSuffix + ".group" //$NON-NLS-1$ //$NON-NLS-2$ 
              , null, null, false, false);
      requirements.add(requirement9);
      requirements.addRequirementForPrimaryPack(requirement9);
    }
    if (taskExtensions.contains("wrkspc")) { //$NON-NLS-1$
      String taskSuffix = "resources"; //$NON-NLS-1$
      IRequirement requirement10 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime." + taskSuffix + ".group" //$NON-NLS-1$ //$NON-NLS-2$ 
              , null, null, false, false);
      requirements.add(requirement10);
      requirements.addRequirementForPrimaryPack(requirement10);
    }
    if (taskExtensions.contains("targetplatform")) { //$NON-NLS-1$
      String taskSuffix = "pde"; //$NON-NLS-1$
      IRequirement requirement10 = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", //$NON-NLS-1$
              "com.privavik.pulse.client.delivery.package.runtime." + taskSuffix + ".group" //$NON-NLS-1$ //$NON-NLS-2$ 
              , null, null, false, false);
      requirements.add(requirement10);
      requirements.addRequirementForPrimaryPack(requirement10);
    }
  }

  /**
   * Union of the package's tasks and the environmental policy's tasks. Being a set, an extension
   * used by both contributes one group.
   */
  private Set<String> determineWorkspaceTaskExtensions() {
    Set<String> taskExtensions = new HashSet<String>();
    extractTaskExtensions(taskExtensions, resolution.getDeliveryPackage().getWorkspaceTasks());
    IDValue policyId = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
    if (policyId != null && policyId.getId() != null) {
      EnvironmentalPolicy environmentalPolicy = resolution.getPackageDependencyProvider().getEnvironmentalPolicy(policyId.getId());
      if (environmentalPolicy != null) {
        extractTaskExtensions(taskExtensions, environmentalPolicy.getWorkspaceTasks());
      }
    }
    return taskExtensions;
  }

  /**
   * The extension is the text after the last dot. Paths with no dot, a dot as the first character,
   * or a trailing dot contribute nothing, for example "notes", ".git" or "a.".
   */
  private void extractTaskExtensions(Set<String> taskExtensions, DeliveryPackageWorkspaceTasks workspaceTasks) {
    if (workspaceTasks != null) {
      List<DeliveryPackageWorkspaceTask> tasks = workspaceTasks.getTasks();
      if (tasks != null) {
        for (DeliveryPackageWorkspaceTask task : tasks) {
          String taskPath = task.getPath();
          int index = taskPath.lastIndexOf('.');
          if (index > 0 && index + 1 < taskPath.length()) {
            taskExtensions.add(taskPath.substring(index + 1));
          }
        }
      }
    }
  }

  /**
   * Records each source document's ID with its content provider's version-control version. The
   * environmental policy and the marketplace are skipped when the provider cannot find them; the
   * access and security policies are looked up whenever an ID is present. The delivery package
   * itself is always recorded.
   */
  protected PackageSources calculateSources() {
    PackageSources sources = new PackageSources();

    IDValue policyId = resolution.getDeliveryPackage().getPolicies().getAccessPolicy();
    String accessPolicyFileName = policyId.getId();
    if (accessPolicyFileName != null) {
      AccessPolicy policy = resolution.getPackageDependencyProvider().getAccessPolicy(accessPolicyFileName);
      sources.setAccessPolicy(new PackageSourceVersion(accessPolicyFileName, policy.getContentProvider().getVCVersion()));
    }
    IDValue envPolicyID = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
    String environmentalPolicyFileName = envPolicyID != null ? envPolicyID.getId() : null;
    if (environmentalPolicyFileName != null) {
      EnvironmentalPolicy policy = resolution.getPackageDependencyProvider().getEnvironmentalPolicy(environmentalPolicyFileName);
      if (policy != null) {
        sources.setEnvironmentalPolicy(new PackageSourceVersion(environmentalPolicyFileName, policy.getContentProvider().getVCVersion()));
      }
    }
    policyId = resolution.getDeliveryPackage().getPolicies().getSecurityPolicy();
    String securityPolicyFileName = policyId.getId();
    if (securityPolicyFileName != null) {
      SecurityPolicy policy = resolution.getPackageDependencyProvider().getSecurityPolicy(securityPolicyFileName);
      sources.setSecurityPolicy(new PackageSourceVersion(securityPolicyFileName, policy.getContentProvider().getVCVersion()));
    }
    DeliveryPackageMarketplace marketplace = resolution.getDeliveryPackage().getMarketplace();
    // A disabled or absent marketplace records no marketplace source.
    if (marketplace != null && !marketplace.hasDisabled()) {
      Marketplace marketplacePojo = resolution.getPackageDependencyProvider().getMarketplace(marketplace.getMarketplaceId());
      if (marketplacePojo != null) {
        sources.setMarketplace(new PackageSourceVersion(marketplace.getMarketplaceId(), marketplacePojo.getContentProvider().getVCVersion()));
      }
    }
    sources.setDeliveryPackage(new PackageSourceVersion(resolution.getDeliveryPackage().getId(),
            resolution.getDeliveryPackage().getContentProvider().getVCVersion()));
    return sources;
  }

  /**
   * Unchecked, so it passes through the helpers without declarations. determineRequirements
   * catches it for each version and turns its message into an ERROR status without the stack
   * trace.
   */
  public static final class InvalidRequirementsException extends RuntimeException {

    protected static final long serialVersionUID = -8701905321317030804L;

    public InvalidRequirementsException(String message) {
      super(message);
    }

    public InvalidRequirementsException(String message, Throwable t) {
      super(message, t);
    }
  }
}
