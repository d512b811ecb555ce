/*
 * Builds the p2 install requirements for one delivery package and stores them on the
 * PackageResolution passed in. For each selected version of the primary pack,
 * determineRequirements creates new collections for repository URIs, public repositories, metric
 * entities, pack versions and software descriptions. It then fills them in a fixed order: the
 * primary pack, the secondary packs with their components, included IUs, included software, and
 * finally the patch and main-plugin requirements. Each finished version becomes one
 * PackageRequirementsVersion. A version that fails adds an error status and produces no
 * requirements. The resolution object supplies the inputs and also receives the results, errors
 * and a requirement-to-filter map shared by all versions.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.common.delivery.installer.resolve.IJetBrainsMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.ISoftwareDescription;
import com.privavik.pulse.common.delivery.installer.resolve.LazyP2SoftwareDescription;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirements;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.installer.resolve.ResolvedSoftwareDescription;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.FeatureCapability;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IURequiredCapability;
import com.privavik.pulse.common.delivery.model.IURequirements;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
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
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.installer.model.delivery.PublicRepository;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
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
 * Not thread-safe for concurrent calls on one instance, since every call reads and writes the
 * shared resolution object. Subclasses can override the protected steps and the methods marked as
 * hook points.
 */
public class JetBrainsPackageRequirementsService {
	
	protected static final String LICENSE_GROUP = "license.group";
	/**
	 * Caption of an extra LICENSE_GROUP metric. processPrimaryPack adds it whenever a license
	 * group is found; calculateRequirements adds it only for pack versions in the JetBrains
	 * family.
	 */
	protected static final String INTELLIJ_LICENSE_GROUP = "Jetbrains license";
	
	/**
	 * Provides the delivery package and the dependency provider, and receives the errors, the
	 * requirements set and the filter map that determineRequirements produces.
	 */
	protected PackageResolution resolution;
	/**
	 * Every repository URI comes from this provider. addIntellijPatchRequirements needs it to be
	 * an IJetBrainsMirrorURIProvider and throws otherwise, so any other provider makes every
	 * version fail.
	 */
	public final IMirrorURIProvider uriProvider;
	
	public JetBrainsPackageRequirementsService(PackageResolution resolution, IMirrorURIProvider uriProvider, ServerRuntime serverRuntime) {
		this.resolution = resolution;
		this.uriProvider = uriProvider;
	}
	
	/**
	 * Entry point. It returns nothing: results and errors go onto resolution. A version that
	 * throws only adds an error status, and the loop continues with the next pack version. Only
	 * errors from calculatePotentialVersions and from the setup before the loop can escape this
	 * method.
	 */
	public void determineRequirements( File startFolder, IProgressMonitor monitor ) {
		// Holds the requested versions. Each processed version is removed from it, so whatever is
		// left after the loop was requested but never matched.
		Set<Version> potentialVersions = calculatePotentialVersions();
		// The total is the number of requested versions, and worked(1) runs only for versions that
		// get past both skip checks. If some requested versions are never matched, the monitor
		// stops short of its total before done().
		monitor.beginTask( "Determining requirements for " + resolution.getDeliveryPackage().getBranding().getTitle(), potentialVersions.size() );
		
		Set<PackageRequirementsVersion> requirementsSet = new HashSet<PackageRequirementsVersion>();
		// A single map shared by all versions and stored on the resolution at the end. Only paths
		// that pass a non-null Filter to addIURequirements write to it.
		Map<IRequirement, Filter> requirementsFilter=new HashMap<IRequirement, Filter>();
		SoftwarePack baseReference = resolution.getDeliveryPackage().getPrimaryPackReference();
		
		// Defaults to the latest version of the primary pack reference. The loop replaces it with
		// the first declared version whenever the delivery package lists versions for its primary
		// pack.
		Version requestedVersion = baseReference.getLatestVersion().getVersion();
		for( SoftwarePackVersion version : baseReference.getVersions() ) {
			DeliveryPackagePackVersions versions = resolution.getDeliveryPackage().getPrimaryPack().getVersions();
			if(versions!=null&&versions.getVersions()!=null&&!versions.getVersions().isEmpty()){			
				// For example, if the sorted set holds the ids "2.0" and "3.0", the requested
				// version becomes 2.0, and only the pack version equal to 2.0 gets through the
				// check below.
				requestedVersion=Version.parseVersion(versions.getVersions().first().getId());
			}

			// Skips every pack version except the requested one, so no progress is reported for
			// the skipped versions.
			if( !requestedVersion.equals( version.getVersion() ) )
				continue;
			
			Version packVersion = version.getVersion();
			// An empty set would accept any version. calculatePotentialVersions always adds at
			// least one version, so this check normally does filter.
			if( !potentialVersions.isEmpty() && !potentialVersions.contains( packVersion ) )
				continue;
			// Removing the version here is what keeps it out of the "were not found" error after
			// the loop.
			potentialVersions.remove( packVersion );
			
			// New collections for each version, so two versions never share URIs, metrics or
			// requirements. The TreeSets remove duplicates by compareTo, so adding the same URI or
			// pack version again has no effect.
			Set<RepositoryURI> seenRepositoryURIs = new TreeSet<RepositoryURI>();
			Set<PublicRepository> publicRepos = new HashSet<PublicRepository>();
			TreeSet<BundledDeliveryPackageMetricEntity> metrics = new TreeSet<BundledDeliveryPackageMetricEntity>();
			TreeSet<BundledDeliveryPackageMetricEntity> extraMetrics = new TreeSet<BundledDeliveryPackageMetricEntity>();
			PackageRequirements pr = new PackageRequirements();
			Set<ISoftwareDescription> softwareDescriptions = new HashSet<ISoftwareDescription>();
			
			try {
				/* process meta data for the primary pack */
				addMetricEntity( GlobalMetricsEntityType.PACKAGE, resolution.getDeliveryPackage().getId(), metrics );
				// Gathers every pack version that the steps below resolve. getVisibility later
				// uses it to decide whether included software is available.
				Set<SoftwarePackVersion> packVersions = new TreeSet<SoftwarePackVersion>();
				// Collects the id of every component processed for the secondary packs, in sorted
				// order.
				SortedSet<String> components = new TreeSet<String>();
				// Runs first, so the dependencies of the primary pack are already in packVersions
				// and pr before the secondary packs are added.
				processPrimaryPack( version, seenRepositoryURIs, publicRepos, 
						metrics, extraMetrics, pr, softwareDescriptions, packVersions, requirementsFilter );
				
				/* calculate the requirements of all the secondary packs */
				calculateSecondaryPackRequirements( seenRepositoryURIs, publicRepos, pr, metrics, extraMetrics, packVersions, 
						softwareDescriptions, components, requirementsFilter );
				
				/* calculate the extra stuff */
				calculateExtraRequirements( resolution.getDeliveryPackage().getIncludedIUs(), version, 
						seenRepositoryURIs, publicRepos, pr, metrics, softwareDescriptions, packVersions);
				// Runs after the packs and included IUs, because getVisibility checks against all
				// the pack versions gathered so far.
				calculateExtraSoftwareRequirements( resolution.getDeliveryPackage().getIncludedSoftware(), 
						version, packVersions, seenRepositoryURIs, publicRepos, pr, metrics, softwareDescriptions);
				/* Calculate unique jetbrains requirements */
				addIntellijPatchRequirements(seenRepositoryURIs, pr, publicRepos, 
						startFolder);
				
				// Loosening happens once, after every requirement has been added, so requirements
				// added earlier are affected as well.
				pr.loosenRequirementVersionRanges();
				// The URI set is copied into an array in TreeSet order. All other collections are
				// passed as they are.
				requirementsSet.add( new PackageRequirementsVersion( version, packVersions, pr, seenRepositoryURIs.toArray( new RepositoryURI[ seenRepositoryURIs.size() ] ), 
						metrics, extraMetrics, publicRepos, softwareDescriptions, calculateSources() ) );
			} catch( InvalidRequirementsException e ) {
				resolution.getErrors().add( new Status( IStatus.ERROR, 
						"com.privavik.pulse.server.delivery.jetbrains.ws", e.getMessage() + " for version " + version ) );
			} catch( Throwable t ) {
				resolution.getErrors().add( new Status( IStatus.ERROR, 
						"com.privavik.pulse.server.delivery.jetbrains.ws", t.getMessage() + " for version " + version, t ) );
			}
			
			monitor.worked( 1 );
		}

		// Lists in one error every requested version that no pack version matched.
		if( !potentialVersions.isEmpty() ) {
			resolution.getErrors().add(
					new Status( IStatus.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws",
					"Unable to prepare requirements for [" + getPackageTitle( resolution ) + "]; " +
					"requested version(s) " + potentialVersions + "] were not found" ) );
		}
		
		// Stored even when some versions failed, so the set may hold fewer entries than were
		// requested, or none.
		resolution.setRequirements( requirementsSet );
		resolution.setRequirementsFilter(requirementsFilter);
		monitor.done();
	}

	/**
	 * For each secondary pack, resolves a pack version, adds its repository, and calculates the
	 * requirements of the components listed for it. An unresolvable pack throws and aborts the
	 * current version.
	 */
	protected void calculateSecondaryPackRequirements( Set<RepositoryURI> seenRepositoryURIs, 
			Set<PublicRepository> publicRepos, PackageRequirements pr, 
			SortedSet<BundledDeliveryPackageMetricEntity> metrics, SortedSet<BundledDeliveryPackageMetricEntity> extraMetrics,
			Set<SoftwarePackVersion> packVersions, Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> components,
			Map<IRequirement, Filter> requirementsFilter ) {
				
		if(resolution.getDeliveryPackage().getSecondaryPacks()==null)
			return;
		
		for( DeliveryPackageReferencedPack secondary : resolution.getDeliveryPackage().getSecondaryPacks() ) {
			// An empty range lets the provider choose the version. It stays empty when no versions
			// are listed or when the last listed version is the empty version.
			VersionRange range = VersionRange.emptyRange;
			SortedSet<IDValue> idValues = secondary.getVersions().getVersions();
			if( idValues != null && !idValues.isEmpty() ) {
				String secondaryFrom = idValues.last().getId();
				// Pins the pack to the last listed version: for the ids "1.0" and "1.2", the range
				// becomes [1.2,1.2].
				Version requestedVersion = new Version(secondaryFrom);
				if (!requestedVersion.equals(Version.emptyVersion)){
					range = new VersionRange(requestedVersion, true, requestedVersion, true);				
				}
			}
			SoftwarePackVersion spv = resolution.getPackageDependencyProvider()			
					.getPackVersion( secondary.getId(), range );
			if( spv == null ) {
				throw new InvalidRequirementsException( "Package requires invalid secondary pack " + secondary );
			}
			// Secondary packs get metadata and artifacts, but no public repository entry.
			addURIsForPack( spv, seenRepositoryURIs, publicRepos, false, false);
			packVersions.add( spv );
			Set<String> packComponents = new TreeSet<String>();
			// The component ids listed for this secondary pack are the starting work list for
			// addComponentRequirements. No listed ids means no component requirements.
			SortedSet<IDValue> packComponentIDs = secondary.getRequirements().getComponents();
			if( packComponentIDs != null ) {
				for( IDValue packComponent : packComponentIDs )
					packComponents.add( packComponent.getId() );
			}
			
			// metrics is not null here, so addComponentRequirements puts the component
			// requirements into the shared base-package set.
			calculateRequirements( spv, packVersions, packComponents, seenRepositoryURIs, publicRepos, pr, 
					metrics, extraMetrics, softwareDescriptions, components, requirementsFilter );
		}
	}

	/**
	 * Adds the pack's metrics, its repository, its pack dependencies and its IU requirements. It
	 * then adds every secondary pack of the delivery package as a dependency, and last works
	 * through the requested components.
	 */
	protected void calculateRequirements( SoftwarePackVersion version, Set<SoftwarePackVersion> packVersions,
			Set<String> pendingComponents, Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos, 
			PackageRequirements pr, SortedSet<BundledDeliveryPackageMetricEntity> metrics, 
			SortedSet<BundledDeliveryPackageMetricEntity> extraMetrics,
			Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> components, Map<IRequirement, Filter> requirementsFilter ) {
		
		addMetricEntity( GlobalMetricsEntityType.PACK, version.getId(), metrics );
		addMetricEntity( GlobalMetricsEntityType.PACK_VERSION, version.getId() + "::" + version.getVersion(), metrics );
		// An empty or null license group adds no LICENSE_GROUP metric at all, not even the fixed
		// caption.
		String licenseGroupID = LicenseUtil.getLicenseGroup( version, resolution.getDeliveryPackage() );
		if( licenseGroupID != null && licenseGroupID.length() > 0 ) {
			addMetricEntity( GlobalMetricsEntityType.LICENSE_GROUP, licenseGroupID, metrics );
			if(JetBrainsPackVersionUtil.isJetBrainsFamily(version) ){
				addMetricEntity( GlobalMetricsEntityType.LICENSE_GROUP, INTELLIJ_LICENSE_GROUP, metrics );
			}
		}

		addURIsForPack( version, seenRepositoryURIs, publicRepos, false, false);
		SoftwarePackVersionRequirements requirements = version.getRequirements();
		if( requirements != null ) {
			if( requirements.getPacks() != null ) {
				// Each dependency is resolved within its declared range. A dependency marked as
				// artifacts-only gets an ARTIFACT_ONLY repository entry.
				for( SoftwarePackDependency referencedPackID : requirements.getPacks() ) {
					SoftwarePackVersion spv = resolution.getPackageDependencyProvider()
						.getPackVersion( referencedPackID.getId(), referencedPackID.getRange() );
					if( spv == null ) {
						throw new InvalidRequirementsException( "Pack " + version + " requires invalid pack dependency " + referencedPackID );
					}
					
					addURIsForPack( spv, seenRepositoryURIs, publicRepos, false, referencedPackID.hasArtifactsOnly());
					packVersions.add( spv );
				}
			}		
			// Each IU requirement goes into the base-package set and also into pr's primary-pack
			// list.
			addIURequirements( requirements, pr.getRequirementsForBasePackage(), pr );
		}
		
		/* every secondary pack of the package is also added as a pack dependency */
		SortedSet<DeliveryPackageReferencedPack> secondaryPacks = resolution.getDeliveryPackage().getSecondaryPacks(); 
		if(secondaryPacks!=null&&!secondaryPacks.isEmpty()){
			for( DeliveryPackageReferencedPack secondary : secondaryPacks ) {
				VersionRange range = VersionRange.emptyRange;
				// Accepts any version from the first to the last listed one, both included. For
				// example, "1.0" and "1.2" give [1.0,1.2].
				if(secondary.getVersions()!=null&&!secondary.getVersions().getVersions().isEmpty()){
					range = new VersionRange(Version.parseVersion(secondary.getVersions().getVersions().first().getId()),
							true, 
							Version.parseVersion(secondary.getVersions().getVersions().last().getId()),
							true);
				}
				SoftwarePackVersion secondaryPackVersion = resolution.getPackageDependencyProvider()
						.getPackVersion(secondary.getId(), range);
				if( secondaryPackVersion == null ) {
					throw new InvalidRequirementsException( "Pack " + version + " requires invalid pack dependency " + secondary );
				}
				
				// Repeating this for every secondary pack adds nothing new after the first time,
				// because both sets remove duplicates.
				addURIsForPack( secondaryPackVersion, seenRepositoryURIs, publicRepos, false, false);
				packVersions.add( secondaryPackVersion );
			}
		}
		
		// Works on a copy, so the caller's set of pending components is not emptied.
		addComponentRequirements( new TreeSet<String>( pendingComponents ), components, pr, version,
				metrics, extraMetrics, softwareDescriptions, requirementsFilter );
	}

	/**
	 * Handles a work list of component ids one at a time, in sorted order. The metrics argument
	 * decides where the requirements go: when it is non-null they join the shared base-package
	 * set; otherwise each component gets its own set, saved with pr.setComponentRequirements.
	 */
	private void addComponentRequirements( SortedSet<String> pendingComponents, SortedSet<String> components,
			PackageRequirements pr, SoftwarePackVersion version, SortedSet<BundledDeliveryPackageMetricEntity> metrics, 
			SortedSet<BundledDeliveryPackageMetricEntity> extraMetrics,
			Set<ISoftwareDescription> softwareDescriptions, Map<IRequirement, Filter> requirementsFilter ) {
		
		// Sub-components of a component are not added to the work list. They are only passed to
		// setComponentRequirements together with that component.
		while( !pendingComponents.isEmpty() ) {
			String component = pendingComponents.first();
			pendingComponents.remove( component );
			// The component is recorded, and its metric added, before the checks below, so an
			// unlicensed component still appears in components and in the metrics.
			components.add( component );
			
			boolean isBasePack = metrics != null;
			if( isBasePack ) {
				addMetricEntity( GlobalMetricsEntityType.PACK_SOFTWARE, version.getId() + "::" + component, metrics );
			} else if( extraMetrics != null ) {
				addMetricEntity( GlobalMetricsEntityType.PACK_SOFTWARE, version.getId() + "::" + component, extraMetrics );
			}
			SoftwarePackVersionComponent packVersionComponent = version.getComponentByID( component );
			if( packVersionComponent == null ) {
				// A requested id that the pack version does not have aborts the whole version.
				throw new InvalidRequirementsException( "Pack " + version + " does not have requested component " + component );
			}

			/* we want licensing checks to work at the component level as well */
			if( MyEclipsePackVersionUtil.isUnified( version )
					&& !MyEclipsePackVersionUtil.isComponentLicensedFor( packVersionComponent, resolution.getDeliveryPackage() ) ) {
				// For unified packs, components not licensed for this delivery package add no
				// requirements.
				continue;
			}
			SoftwarePackVersionComponentRequirements requirements = packVersionComponent.getRequirements();
			if( requirements != null ) {
				// Base mode adds to the shared set that pr already holds. Otherwise a new set is
				// created for each component.
				Set<IRequirement> targetRequirements = isBasePack ? pr.getRequirementsForBasePackage() : new HashSet<IRequirement>();
				// The Filter argument is null, so this call never writes to requirementsFilter.
				addIURequirements( requirements, targetRequirements, pr, null, requirementsFilter);
				SortedSet<String> componentComponents = null;
				if( requirements.getComponents() != null ) {
					componentComponents = new TreeSet<String>();
					for( IDValue componentComponent : requirements.getComponents() ) {
						componentComponents.add( componentComponent.getId() );
					}
				}
				// In base mode the requirements are already in pr through the shared set, so only
				// non-base components are saved separately.
				if( !isBasePack )
					pr.setComponentRequirements( component, targetRequirements, componentComponents );
			}
		}		
	}
	
	/**
	 * Adds the JetBrains patch requirements and repositories.
	 * @param seenRepositoryURIs repository URIs used by this package.
	 * @param pr this package's requirements.
	 * @param publicRepos public repository URIs.
	 * @param startFolder not used.
	 * @throws URISyntaxException if the repository URIs cannot be built.
	 */	
	protected void addIntellijPatchRequirements(Set<RepositoryURI> seenRepositoryURIs, PackageRequirements pr,
			Set<PublicRepository> publicRepos, File startFolder)
			throws URISyntaxException {
		// Only the server-side provider knows the patch and pack mirror URIs. With any other
		// provider, the else branch throws.
		if (uriProvider instanceof IJetBrainsMirrorURIProvider){
			IJetBrainsMirrorURIProvider jetbrainsURIProvider = (IJetBrainsMirrorURIProvider) uriProvider;
			
			/*Add intellij.patch requirement*/
			IRequirement patchInstallationUnit = MetadataFactory.createRequirement(
				"org.eclipse.equinox.p2.iu",
				"intellij.patch",
				org.eclipse.equinox.p2.metadata.VersionRange.emptyRange,
				null, 
				false, 
				false, 
				true);
			// Requires the patch IU at any version (empty range), with no filter, not optional,
			// not multiple, and greedy.
			pr.add(patchInstallationUnit);
			
			// Next: require the main IDE plugin at exactly the package's version.
			
			org.eclipse.equinox.p2.metadata.Version pkgVersion = 
				org.eclipse.equinox.p2.metadata.Version.parseVersion(resolution.getPackageDependencyProvider().
					getPackageVersion(resolution.getDeliveryPackage()).toString());
			// The package version is converted from its string form into a p2 version. For 2.3.1
			// the range is [2.3.1,2.3.1], so only that plugin build matches.
			IRequirement mainPluginRequirement =
				MetadataFactory.createRequirement(
						"org.eclipse.equinox.p2.iu", //$NON-NLS-1$
						"sdc.runtime.intellij.plugin",
						new org.eclipse.equinox.p2.metadata.VersionRange(pkgVersion, true, pkgVersion, true),
						null, 
						false, 
						false, 
						true);
			pr.add(mainPluginRequirement);			

			// The online patch URI is exposed as a public repository with a fixed label, so
			// installs and upgrades can reach it.
			URI onlinePatchUri = jetbrainsURIProvider.getJetBrainsPatchUriForOnlineInstallsAndUpgrades(
					resolution.getDeliveryPackage().getId(), 
					resolution.getPackageDependencyProvider().getPackageVersion(resolution.getDeliveryPackage()));
			publicRepos.add(new PublicRepository(onlinePatchUri, "JetBrains Updates"));
			
			//Add the JetBrains repository used for resolution and build
			URI resolutionAndBuildUri=jetbrainsURIProvider.getJetBrainsPackUriForResolutionAndBuild(resolution.getDeliveryPackage().getId(), 
					resolution.getPackageDependencyProvider().getPackageVersion(resolution.getDeliveryPackage()));			
			// Pairs the online patch URI with the resolution-and-build URI in one entry that
			// provides both metadata and artifacts.
			seenRepositoryURIs.add(new RepositoryURI(onlinePatchUri, resolutionAndBuildUri,
					RepositoryURI.RepositoryMode.METADATA_AND_ARTIFACT));
		}else{
			// determineRequirements catches this as a Throwable and records it as an error for the
			// version being processed.
			throw new UnsupportedOperationException("JetBrains package requirements cannot be calculated on the client.");
		}			
	}
	
	/**
	 * Adds the primary pack version's pack dependencies and IU requirements, then its metrics. No
	 * repository entry is added for the primary pack version itself; only its dependencies get
	 * one. Components and secondary packs are handled elsewhere.
	 */
	protected void processPrimaryPack( SoftwarePackVersion version, Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos, 
			SortedSet<BundledDeliveryPackageMetricEntity> metrics, SortedSet<BundledDeliveryPackageMetricEntity> extraMetrics,
			PackageRequirements pr, Set<ISoftwareDescription> softwareDescriptions, Set<SoftwarePackVersion> packVersions,
			Map<IRequirement, Filter> requirementsFilter ) {
		
		SoftwarePackVersionRequirements requirements = version.getRequirements();
		if( requirements != null ) {
			if( requirements.getPacks() != null ) {
				// Same handling of dependencies as in calculateRequirements: each is resolved in
				// its range, and a missing one throws InvalidRequirementsException.
				for( SoftwarePackDependency referencedPackID : requirements.getPacks() ) {
					SoftwarePackVersion spv = resolution.getPackageDependencyProvider()
						.getPackVersion( referencedPackID.getId(), referencedPackID.getRange() );
					if( spv == null ) {
						throw new InvalidRequirementsException( "Pack " + version + " requires invalid pack dependency " + referencedPackID );
					}
					
					addURIsForPack( spv, seenRepositoryURIs, publicRepos, false, referencedPackID.hasArtifactsOnly());
					packVersions.add( spv );
				}
			}		
			addIURequirements( requirements, pr.getRequirementsForBasePackage(), pr );
		}
			
		addMetricEntity( GlobalMetricsEntityType.PACK, version.getId(), metrics );
		addMetricEntity( GlobalMetricsEntityType.PACK_VERSION, version.getId() + "::" + version.getVersion(), metrics );
		String licenseGroupID = LicenseUtil.getLicenseGroup( version, resolution.getDeliveryPackage() );
		if( licenseGroupID != null && licenseGroupID.length() > 0 ) {
			addMetricEntity( GlobalMetricsEntityType.LICENSE_GROUP, licenseGroupID, metrics );
			// Here the fixed caption is added for any non-empty license group, with no check of
			// the pack family.
			addMetricEntity( GlobalMetricsEntityType.LICENSE_GROUP, INTELLIJ_LICENSE_GROUP, metrics );
		}
		
	}

	/**
	 * Convenience overload that passes no filter, so nothing is written to any filter map.
	 */
	protected void addIURequirements( IURequirements requirements, Set<IRequirement> packLevelRequirements, PackageRequirements pr ) {
		addIURequirements( requirements, packLevelRequirements, pr, null, null);
	}
	/**
	 * Turns each declared capability and feature into a p2 requirement: not optional, not
	 * multiple, greedy. Each one is added to the given pack-level set and to pr's primary-pack
	 * list. When both the filter and the map are given, the filter is recorded for the
	 * requirement.
	 */
	protected void addIURequirements( IURequirements requirements, Set<IRequirement> packLevelRequirements, 
			PackageRequirements pr, Filter requirementsFilter, Map<IRequirement, Filter> requirementFilterMap) {
		if( requirements.getCapabilities() != null ) {
			for( IURequiredCapability capability : requirements.getCapabilities() ) {
				// The capability's range string is parsed by toRange. A malformed range fails in
				// the constructor and, inside determineRequirements, becomes an error status for
				// that version.
				IRequirement req = MetadataFactory.createRequirement( capability.getNamespace(), capability.getId(), 
						toRange( capability.getRange() ), capability.getFilter(), false, false, true ); 
				packLevelRequirements.add( req );
				pr.addRequirementForPrimaryPack( req );
				if (requirementsFilter!=null&&requirementFilterMap!=null)
					requirementFilterMap.put(req, requirementsFilter);
			}
		}
		if( requirements.getFeatures() != null ) {
			for( FeatureCapability capability : requirements.getFeatures() ) {
				// A feature becomes a requirement on its "<id>.feature.group" IU. Without a
				// declared range it is pinned to its version: feature "x" at 1.2.0 gives
				// x.feature.group [1.2.0,1.2.0].
				IRequirement req = MetadataFactory.createRequirement(
						"org.eclipse.equinox.p2.iu", capability.getId() + ".feature.group", 
						capability.getRange() != null ? toRange( capability.getRange().toString() ) : toRange( "[" + capability.getVersion() + "," + capability.getVersion() + "]" ),
						capability.getFilter(),
						false, false, true );
				packLevelRequirements.add( req );
				pr.addRequirementForPrimaryPack( req );
				// Feature filters are stored under a loosened copy of the requirement (any
				// version), while capability filters are stored under the requirement itself.
				if (requirementsFilter!=null&&requirementFilterMap!=null)
					requirementFilterMap.put(loosenRequirementVersionRange(req), requirementsFilter);
			}
		}
	}
	
	/**
	 * Parses a p2 range from its textual form.
	 */
	protected org.eclipse.equinox.p2.metadata.VersionRange toRange( String range ) {
		return new org.eclipse.equinox.p2.metadata.VersionRange( range );
	}
	
	/**
	 * Builds a copy with the same namespace, name and filter but an empty range that accepts any
	 * version. The cast works only for requirements of the kind created by
	 * MetadataFactory.createRequirement with a name and namespace.
	 */
	private IRequirement loosenRequirementVersionRange( IRequirement req) {
		IRequiredCapability riu = (IRequiredCapability)req;
		return MetadataFactory.createRequirement(riu.getNamespace(), riu.getName(),
				org.eclipse.equinox.p2.metadata.VersionRange.emptyRange, riu.getFilter(), false, false);
	}	

	/**
	 * Converts an OSGi resolver range to a p2 range through its string form.
	 */
	protected org.eclipse.equinox.p2.metadata.VersionRange toRange( VersionRange range ) {
		return new org.eclipse.equinox.p2.metadata.VersionRange( range.toString() );
	}
	
	/**
	 * Adds the repository of one pack version as a pair of online and resolution-and-build URIs. A
	 * public repository entry is added only when shouldIncludePublicRepos is set. artifactOnly
	 * chooses ARTIFACT_ONLY instead of METADATA_AND_ARTIFACT.
	 */
	protected void addURIsForPack( SoftwarePackVersion version, Set<RepositoryURI> seenRepositoryURIs, 
			Set<PublicRepository> publicRepos, boolean shouldIncludePublicRepos, boolean artifactOnly) {
		try {
			if( shouldIncludePublicRepos )
				publicRepos.add( new PublicRepository( uriProvider.getPackUriForOnlineInstallsAndUpgrades( version ), version.getBranding().getTitle() ) );
			seenRepositoryURIs.add( new RepositoryURI( uriProvider.getPackUriForOnlineInstallsAndUpgrades( version ), uriProvider.getPackUriForResolutionAndBuild( version ),
					artifactOnly?RepositoryURI.RepositoryMode.ARTIFACT_ONLY:RepositoryURI.RepositoryMode.METADATA_AND_ARTIFACT
					 ) );
		} catch( URISyntaxException e ) {
			// A bad mirror URI becomes an unchecked exception that keeps the cause, so the caller
			// can record it for the version.
			throw new InvalidRequirementsException( "Unable to determine URI of pack " + version, e );
		}		
	}
	
	/**
	 * Returns the versions listed for the primary pack in the delivery package. When none are
	 * listed, it returns just the last version of the primary pack reference. It is called before
	 * the loop in determineRequirements, so an unparseable version id propagates out of that
	 * method.
	 */
	protected Set<Version> calculatePotentialVersions() {
		Set<Version> versions = new HashSet<Version>();
		SortedSet<IDValue> versionIDs = resolution.getDeliveryPackage().getPrimaryPack().getVersions().getVersions();
		if( versionIDs != null && !versionIDs.isEmpty() ) {
			for( IDValue value : versionIDs )
				versions.add( new Version( value.getId() ) );
		} else {
			versions.add( resolution.getDeliveryPackage().getPrimaryPackReference().getVersions().last().getVersion() );
		}
		return versions;
	}
	
	/**
	 * Adds the included IUs and included software of the package's environmental policy, using the
	 * same steps as for the package's own extras. It returns without changes when the policy is
	 * not set, cannot be found, or has no extra software.
	 */
	protected void calculateEnvironmentalPolicyRequirements( SoftwarePackVersion version, Set<SoftwarePackVersion> packVersions,
			Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos, PackageRequirements pr, 
			SortedSet<BundledDeliveryPackageMetricEntity> metrics, SortedSet<BundledDeliveryPackageMetricEntity> extraMetrics,
			Set<ISoftwareDescription> softwareDescriptions, SortedSet<String> components, Map<IRequirement, Filter> requirementsFilter ) {
		
		// getPolicies() is dereferenced directly, so the delivery package must have a policies
		// object.
		IDValue environmentalPolicyID = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
		if( environmentalPolicyID == null ) {
			//When the delivery package does not set an environmental policy, there are no requirements to calculate. 
			return;
		}
		
		EnvironmentalPolicy policy = resolution.getPackageDependencyProvider()
				.getEnvironmentalPolicy( environmentalPolicyID.getId() );
		if( policy == null ) {
			//When the environmental policy cannot be found, there are no requirements to calculate. 
			return;
		}
		if (policy.getExtraSoftware()==null){
			return;
		}
		
		calculateExtraRequirements( policy.getExtraSoftware().getIncludedIUs(), version, 
				seenRepositoryURIs, publicRepos, pr, metrics, softwareDescriptions, packVersions );		
		calculateExtraSoftwareRequirements( policy.getExtraSoftware().getIncludedSoftware(), version, packVersions,
				seenRepositoryURIs, publicRepos, pr, metrics, softwareDescriptions );			
	}

	protected String getPackageTitle( PackageResolution resolution ) {
		return resolution.getDeliveryPackage().getBranding().getTitle();
	}

	/**
	 * Builds a metric entity whose type is the enum constant's name and whose id is the caption.
	 * For example, PACK_VERSION with "p::1.0.0". Whether duplicates collapse depends on how the
	 * entity compares in the sorted set.
	 */
	protected void addMetricEntity( GlobalMetricsEntityType type, String caption, SortedSet<BundledDeliveryPackageMetricEntity> metrics ) {
		BundledDeliveryPackageMetricEntity entity = new BundledDeliveryPackageMetricEntity();
		entity.setType( type.name() );
		entity.setId( caption );
		metrics.add( entity );
	}

	/**
	 * For each included IU, adds its source's repositories and metrics once per distinct source,
	 * reference and version. It then adds a requirement for the IU itself and for any extra IUs
	 * that the library exposes with it. Only library sources are handled; other sources add
	 * nothing.
	 */
	protected void calculateExtraRequirements( SortedSet<DeliveryPackageIncludeExposedIU> includedIUs, SoftwarePackVersion version,
			Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos, PackageRequirements pr,
			SortedSet<BundledDeliveryPackageMetricEntity> metrics, Set<ISoftwareDescription> softwareDescriptions, 
			Set<SoftwarePackVersion> packVersions ) {
		if( includedIUs == null || includedIUs.isEmpty() )
			return;

		// Entries sharing a key such as "LIBRARY:lib:1.0.0" add repositories and metrics only
		// once. Requirements are still added for every entry.
		Set<String> seenItemKeys = new HashSet<String>();
		for( DeliveryPackageIncludeExposedIU includedIU : includedIUs ) {
			String itemKey = includedIU.getFrom().name() + ":" + includedIU.getReference() + ":" + includedIU.getVersion();
			if( !seenItemKeys.contains( itemKey ) ) {
				addURIsForExtraIU( includedIU, version, seenRepositoryURIs, publicRepos, metrics );
				seenItemKeys.add( itemKey );
			}
			Version resourceVersion = includedIU.getVersion();
			VersionRange range = null;
			// A null range means any version; a set version is pinned to exactly that version.
			if( resourceVersion != null && !resourceVersion.equals( Version.emptyVersion ) )
				range = new VersionRange( resourceVersion, true, resourceVersion, true );
			String iuToLookFor = includedIU.getId();

			switch( includedIU.getFrom() ) {
			case LIBRARY:
				// The first time a key is seen, addURIsForExtraIU has already run the same lookup,
				// and that lookup throws if the library is missing.
				ThirdPartyLibraryVersion libVersion = resolution.getPackageDependencyProvider().getThirdPartyLibraryVersion( includedIU.getReference(), range );
				IRequirement primaryLibraryRequirement = requirementFor( libVersion, iuToLookFor );
				pr.add( primaryLibraryRequirement );
				// Records the library as lazily described third-party software, keyed by the same
				// requirement that was just added.
				softwareDescriptions.add( new LazyP2SoftwareDescription( primaryLibraryRequirement, libVersion.getId(), "thirdparty", false ) );
				// Every extra IU is bound to the same library version, with its range taken from
				// that library's site IUs.
				Set<ExposedIU> extraIUs = ThirdPartyLibrarySoftwareUtil.getExtraExposedIUs( iuToLookFor, includedIU.getReference(),
						range, resolution.getPackageDependencyProvider() );
				for( ExposedIU iu : extraIUs )
					pr.add( requirementFor( libVersion, iu.getInstallableUnitId() ) );
				break;
			}
		}

	}

	/**
	 * Builds the range from the lowest and highest versions that the library's site IUs list for
	 * the given IU. For example, entries at 1.0.0 and 1.2.0 give [1.0.0,1.2.0]. If the IU is not
	 * listed, it logs a warning and passes a null range.
	 */
	protected IRequirement requirementFor( ThirdPartyLibraryVersion libVersion, String iuToLookFor ) {
		org.eclipse.equinox.p2.metadata.VersionRange range = null;
		SiteIUsDecorator siteIUs = libVersion.getDecorator( SiteIUsDecorator.class, null );
		InstallableUnitIDs iuIDs = siteIUs.getSiteIUs();
		if( iuIDs != null ) {
			// The versions come from the first and last entries of the sorted set, so its ordering
			// decides the bounds.
			SortedSet<InstallableUnitID> uids = iuIDs.getIU( iuToLookFor, null );
			if( uids != null ) {
				InstallableUnitID low = uids.first();
				InstallableUnitID high = uids.last();
				org.eclipse.equinox.p2.metadata.Version bestEffortVersionLow = org.eclipse.equinox.p2.metadata.Version.parseVersion( low.getVersion().toString() );
				org.eclipse.equinox.p2.metadata.Version bestEffortVersionHigh = org.eclipse.equinox.p2.metadata.Version.parseVersion( high.getVersion().toString() );
				range = new org.eclipse.equinox.p2.metadata.VersionRange( bestEffortVersionLow, true, bestEffortVersionHigh, true );
			}
		}
		if( range == null ) {
			DeliveryLog.io().log( Level.WARNING,  "Unable to find corresponding IU in third-party library " + libVersion.getTitle() + " version " + libVersion.getVersion() + " -- looking for IU: " + iuToLookFor );
		}
		return MetadataFactory.createRequirement( "org.eclipse.equinox.p2.iu", iuToLookFor, range, null, false, false );
	}
	
	/**
	 * Sends an included IU to the handler for its source. Only library sources have one; other
	 * sources add no repositories or metrics.
	 */
	protected void addURIsForExtraIU( DeliveryPackageIncludeExposedIU include, SoftwarePackVersion version, Set<RepositoryURI> seenRepositoryURIs, 
			Set<PublicRepository> publicRepos, SortedSet<BundledDeliveryPackageMetricEntity> metrics ) {
		String reference = include.getReference();
		Version resourceVersion = include.getVersion();

		switch( include.getFrom() ) {
		case LIBRARY:
			addURIsForExtraLibrarySoftware( include, seenRepositoryURIs, publicRepos, metrics, reference, resourceVersion );
			break;
		}
	}

	/**
	 * Looks up the library at the exact version, or at any version when no version is set. It adds
	 * the library's repositories, then three metrics: the library, its resolved version, and the
	 * included IU.
	 */
	protected void addURIsForExtraLibrarySoftware( DeliveryPackageIncludeExposedIU include, Set<RepositoryURI> seenRepositoryURIs,
			Set<PublicRepository> publicRepos, SortedSet<BundledDeliveryPackageMetricEntity> metrics, String reference, Version resourceVersion ) {
		VersionRange range = null;
		if( resourceVersion != null && !resourceVersion.equals( Version.emptyVersion ) )
			range = new VersionRange( resourceVersion, true, resourceVersion, true );
		ThirdPartyLibraryVersion version = resolution.getPackageDependencyProvider().getThirdPartyLibraryVersion( reference, range );
		if( version == null )
			throw new IllegalArgumentException( "Unable to find required library " + reference + "/" + resourceVersion );
		addURIsForThirdPartyLibrary( version, seenRepositoryURIs, publicRepos );
		addMetricEntity( GlobalMetricsEntityType.LIBRARY, reference, metrics );
		addMetricEntity( GlobalMetricsEntityType.LIBRARY_VERSION, reference + "::" + version.getVersion(), metrics );
		// The IU id is converted to a metric id by MetricIDService before being joined to the
		// reference with "::".
		addMetricEntity( GlobalMetricsEntityType.LIBRARY_SOFTWARE, reference 
				+ "::" + MetricIDService.installableUnitIDToMetricID( include.getId(), 16 ), metrics );
	}

	/* hook point */
	protected void addURIsForThirdPartyLibrary( ThirdPartyLibraryVersion version, Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos ) {
		try {
			// Unlike packs, a library always adds a public repository entry titled with the
			// library's name, besides the resolution pair.
			publicRepos.add( new PublicRepository( uriProvider.getLibraryUriForOnlineInstallsAndUpgrades( version ), version.getTitle() ) );
			seenRepositoryURIs.add( new RepositoryURI( uriProvider.getLibraryUriForOnlineInstallsAndUpgrades( version ), 
					uriProvider.getLibraryUriForResolutionAndBuild( version ),
					RepositoryURI.RepositoryMode.METADATA_AND_ARTIFACT ) );
		} catch( URISyntaxException e ) {
			throw new InvalidRequirementsException( "Unable to determine URI of library " + version, e );
		}		
	}
	
	/* hook point */
	protected boolean ignoreSoftwareFrom( DeliveryPackageIncludeExposedIU.IncludeFrom from, String reference ) {
		// The default keeps software from every source.
		return false;
	}

	/**
	 * Turns each included-software entry into requirements. It finds the owning pack, settles or
	 * checks the version, and looks up the exposed software, which must have installable roots and
	 * be visible for the gathered packs. Requirements and the requested optional requirements are
	 * then copied from the root that the visibility names. Any check that fails throws
	 * InvalidRequirementsException.
	 */
	protected void calculateExtraSoftwareRequirements( SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftwareEntries,
			SoftwarePackVersion version, Set<SoftwarePackVersion> packVersions,
			Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos, PackageRequirements pr,
			SortedSet<BundledDeliveryPackageMetricEntity> metrics, Set<ISoftwareDescription> softwareDescriptions )
			throws InvalidRequirementsException {
		if( includedSoftwareEntries == null || includedSoftwareEntries.isEmpty() )
			return;

		SortedSet<ExposedSoftware> seenSoftwares = new TreeSet<ExposedSoftware>();
		for( DeliveryPackageIncludeExposedSoftware includedSoftware : includedSoftwareEntries ) {
			String reference = includedSoftware.getReference();

			String requestedID = includedSoftware.getId();
			ExposedSoftware software = null;
			// The software's pack is looked up with an empty range, so the provider chooses which
			// version of the pack to return.
			SoftwarePackVersion softwarePackVersion = resolution.getPackageDependencyProvider()
					.getPackVersion( reference, VersionRange.emptyRange );
			if( softwarePackVersion == null )
				throw new InvalidRequirementsException( MessageFormat.format( "Unable to find version {0} of Software {1}-{2}",
						String.valueOf( includedSoftware.getVersion() ), getSoftwareName( includedSoftware, softwarePackVersion ), 
						includedSoftware.getId() ) );
			// With no version or the empty version, the highest exposed version is chosen and
			// written back onto the entry. An empty set of exposed versions makes last() throw,
			// which is recorded as an error for the version being processed.
			if( includedSoftware.getVersion() == null ||  Version.emptyVersion.equals( includedSoftware.getVersion() ))
			{
				SortedSet<SoftwarePackVersion> userVersions = softwarePackVersion.getSoftwarePack().getVersions();
				SortedSet<Version> exposedSoftwareVersions = getExposedSoftwareVersions( includedSoftware,
						resolution.getPackageDependencyProvider(),
						userVersions, resolution.getDeliveryPackage(), packVersions);
				includedSoftware.setVersion( exposedSoftwareVersions.last() );

			}else{
				SortedSet<SoftwarePackVersion> userVersions = softwarePackVersion.getSoftwarePack().getVersions();
				SortedSet<Version> exposedSoftwareVersions = getExposedSoftwareVersions( includedSoftware,
						resolution.getPackageDependencyProvider(),
						userVersions, resolution.getDeliveryPackage(), packVersions);
				// An explicit version must be one of the exposed versions for this package, or the
				// entry is rejected.
				if(!exposedSoftwareVersions.contains(includedSoftware.getVersion())){
					throw new InvalidRequirementsException( MessageFormat.format( "Invalid software {0}-{1} version {2} for package {3}",
							includedSoftware.getId(), getSoftwareName( includedSoftware, softwarePackVersion ),
							includedSoftware.getVersion().toString(),
							resolution.getDeliveryPackage().getBranding().getTitle() ) );
				}			
			}
			ExposedSoftwareReference esr = new ExposedSoftwareReference();
			esr.setSoftwareId( includedSoftware.getId() );
			// The software is looked up by id and the now-settled version.
			software = softwarePackVersion.getSoftwarePack().getExposedSoftwareByIDVersion( includedSoftware.getId(), includedSoftware.getVersion() );
			
			if(software==null)
				throw new InvalidRequirementsException( MessageFormat.format( "Invalid software {0}-{1} version {2} for package {3}", 
						requestedID, getSoftwareName( includedSoftware, softwarePackVersion ),
						includedSoftware.getVersion().toString(),
						resolution.getDeliveryPackage().getBranding().getTitle() ) );
			if( seenSoftwares.contains( software ) )
				continue;
			// Software with no installable roots would add no requirements, so it is rejected.
			if(software.getInstallableRoots() == null || software.getInstallableRoots().isEmpty() ) {
				throw new InvalidRequirementsException( MessageFormat.format( "Invalid software {0}-{1} does not have installable roots", 
						requestedID, getSoftwareName( includedSoftware, softwarePackVersion ) ) );
			}
			
			// getVisibility checks the base pack version and every pack gathered so far. Null
			// means no pack makes this software available.
			Visibility validVisibility = getVisibility( version, packVersions, software );
			if( validVisibility == null ) {
				throw new InvalidRequirementsException( MessageFormat.format( "Software {0}-{1} is not available for the base pack for the package", 
						requestedID, getSoftwareName( includedSoftware, softwarePackVersion ) ) );
			}
			for( InstallableRoot root : software.getInstallableRoots() ) {
				// Only the root named by the chosen visibility contributes; all other roots are
				// ignored.
				if( root.getId().equals( validVisibility.getRootId() ) ) {
					addURIsForExtraSoftware( seenSoftwares, software, root, 
							(SoftwarePackVersion)software.getParent(), seenRepositoryURIs, publicRepos, metrics );
					// Each bound is converted from the OSGi version to a p2 version through its
					// string form. The requirement is created not optional, not multiple, and
					// greedy.
					for( Requirement requirement : root.getRequirements() ) {
						// Each end keeps the declared bound. For example, [1.0.0,2.0.0) stays
						// [1.0.0,2.0.0).
						pr.add( MetadataFactory.createRequirement( requirement.getNamespace(), requirement.getName(), 
								new org.eclipse.equinox.p2.metadata.VersionRange( org.eclipse.equinox.p2.metadata.Version.parseVersion(
										requirement.getVersionRange().getMinimum().toString() ), requirement.getVersionRange().getIncludeMinimum(),
										org.eclipse.equinox.p2.metadata.Version.parseVersion(requirement.getVersionRange().getMaximum().toString()), requirement.getVersionRange().getIncludeMaximum() ), 
											requirement.getFilter(), false, false, true ) );
					}
					
					// Describes the software using the root's version, together with the id of the
					// pack version found above.
					softwareDescriptions.add( new ResolvedSoftwareDescription( software.getName(), root.getVersion(), 
							software.getSoftwareId(), softwarePackVersion.getId(), false ) );
					
					// Optional requirements are considered only when the entry requests some and
					// the root declares some.
					if( includedSoftware.getOptional() == null || root.getOptionalRequirements() == null )
						continue;
					// For each requested optional id, only the first root optional requirement
					// with that id is added, and the loop then moves to the next requested id. Ids
					// that match nothing are skipped without an error.
					optionalLoop: for( IDValue wrapper : includedSoftware.getOptional() ) {
						for( OptionalRequirement childRequirement : root.getOptionalRequirements() ) {
							if( childRequirement.getId().equals( wrapper.getId() ) ) {
								pr.add( MetadataFactory.createRequirement( childRequirement.getNamespace(), childRequirement.getName(), 
										new org.eclipse.equinox.p2.metadata.VersionRange( org.eclipse.equinox.p2.metadata.Version.parseVersion(
												childRequirement.getVersionRange().getMinimum().toString() ), childRequirement.getVersionRange().getIncludeMinimum(),
											org.eclipse.equinox.p2.metadata.Version.parseVersion(childRequirement.getVersionRange().getMaximum().toString()), childRequirement.getVersionRange().getIncludeMaximum() ), 
											childRequirement.getFilter(), false, false, true ) );
								continue optionalLoop;
							}								
						}						
					}
				}
			}
		}
	}

	/**
	 * The default delegates to ExposedSoftwareVersionHelper and does not pass packVersions.
	 * Overriding methods receive it as well.
	 */
	protected SortedSet<Version> getExposedSoftwareVersions(
			DeliveryPackageIncludeExposedSoftware includedSoftware,
			IPackageDependencyProvider packageDependencyProvider,
			SortedSet<SoftwarePackVersion> versions, final DeliveryPackage pkg,
			Set<SoftwarePackVersion> packVersions) {
		
		return ExposedSoftwareVersionHelper.getExposedSoftwareVersions(includedSoftware, packageDependencyProvider, versions, pkg);
	}

	/**
	 * Falls back to the requested id when the pack is unknown or does not expose the software
	 * under that id.
	 */
	protected String getSoftwareName( DeliveryPackageIncludeExposedSoftware includedSoftware, SoftwarePackVersion softwarePackVersion ) {
		if( softwarePackVersion == null )
			return includedSoftware.getId();
		ExposedSoftwareReference esr = new ExposedSoftwareReference();
		esr.setSoftwareId( includedSoftware.getId() );
		ExposedSoftware inPackExposedSoftware = softwarePackVersion.getExposedSoftwareByReference( esr );
		return inPackExposedSoftware != null ? inPackExposedSoftware.getName() : includedSoftware.getId();
	}

	/**
	 * Finds a visibility of the software that includes the base pack version and then each
	 * gathered pack version. A later match replaces an earlier one, so the last match in iteration
	 * order is returned. An include entry is skipped when one of its exclude entries names the
	 * software pack of the pack being tested. For example, an include for pack "p" in [1.0,2.0)
	 * matches p at 1.5 unless an exclude names p's software pack.
	 */
	protected Visibility getVisibility( SoftwarePackVersion basePackVersion, Set<SoftwarePackVersion> packVersions, ExposedSoftware software ) {
		Visibility validVisibility = null;
		if( software.getVisibilities() != null ) {
			for( Visibility visibility : software.getVisibilities() ) {
				if( visibility.getIncludeIfs() == null )
					continue;
				includeLoop: for( IncludeIf includeIf : visibility.getIncludeIfs() ) {
					if( includeIf.getExcludeIfs() != null ) {
						for( ExcludeIf excludeIf : includeIf.getExcludeIfs() ) {
							if( basePackVersion.getSoftwarePack().getId().equals( excludeIf.getPackId() ) ) {
								continue includeLoop; 
							}
						}
					}
					if( basePackVersion.getId().equals( includeIf.getPackId() ) && includeIf.getVersionRange().isIncluded( basePackVersion.getVersion() ) ) {
						validVisibility = visibility;
						// This break leaves only the loop over include entries; the scan still
						// continues with the remaining visibilities.
						break;
					}
				}
			}
		}
		// Checks each gathered pack version in the same way, with the same rule that the last
		// match replaces earlier ones.
		for( SoftwarePackVersion packVersion : packVersions ) {
			if( software.getVisibilities() != null ) {
				for( Visibility visibility : software.getVisibilities() ) {
					if( visibility.getIncludeIfs() == null )
						continue;
					includeLoop: for( IncludeIf includeIf : visibility.getIncludeIfs() ) {
						if( includeIf.getExcludeIfs() != null ) {
							for( ExcludeIf excludeIf : includeIf.getExcludeIfs() ) {
								if( packVersion.getSoftwarePack().getId().equals( excludeIf.getPackId() ) ) {
									continue includeLoop; 
								}
							}
						}
						if( packVersion.getId().equals( includeIf.getPackId() ) 
								&& includeIf.getVersionRange().isIncluded( packVersion.getVersion() ) ) {
							validVisibility = visibility;
							break;
						}
					}
				}
			}			
		}
		return validVisibility;
	}

	/**
	 * Adds PACK_SOFTWARE, PACK and PACK_VERSION metrics for the pack version that owns the
	 * software, then the repositories of the chosen root.
	 */
	protected void addURIsForExtraSoftware( Set<ExposedSoftware> seenSoftwares, ExposedSoftware software, InstallableRoot root, SoftwarePackVersion version, 
			Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos, SortedSet<BundledDeliveryPackageMetricEntity> metrics ) {
		
		if( seenSoftwares.contains( software ) )
			return;
		
		String metricID = version.getId() + "::" + software.getName();
		addMetricEntity( GlobalMetricsEntityType.PACK_SOFTWARE, metricID, metrics );
		addMetricEntity( GlobalMetricsEntityType.PACK, version.getId(), metrics );
		addMetricEntity( GlobalMetricsEntityType.PACK_VERSION, version.getId() + "::" + version.getVersion(), metrics );
		
		addExtraSoftwareURIsForPackVersion( root, version, software, seenRepositoryURIs, publicRepos );
		
	}
	
	/**
	 * Picks repositories by what the root declares. When metadata sites are present, each becomes
	 * a METADATA_ONLY entry and any artifact sites are ignored. Otherwise each artifact site
	 * becomes an ARTIFACT_ONLY entry. With neither, the pack version's own repository is used for
	 * both metadata and artifacts.
	 */
	protected void addExtraSoftwareURIsForPackVersion( InstallableRoot root, SoftwarePackVersion version, ExposedSoftware softwareEntry,
			Set<RepositoryURI> seenRepositoryURIs, Set<PublicRepository> publicRepos ) {
		try {
			
			if( root.getMetadata() != null ) {
				for( LocalUpdateSite updateSite : root.getMetadata() ) {
					seenRepositoryURIs.add( new RepositoryURI( uriProvider.getPopularSoftwareUriForOnlineInstallsAndUpgrades( version, updateSite ), uriProvider.getPopularSoftwareUriForResolutionAndBuild( version, updateSite ), RepositoryURI.RepositoryMode.METADATA_ONLY ) );
				}
			} else if( root.getArtifacts() != null ){
				for( LocalUpdateSite updateSite : root.getArtifacts() ) 
					seenRepositoryURIs.add( new RepositoryURI( uriProvider.getPopularSoftwareUriForOnlineInstallsAndUpgrades( version, updateSite ), uriProvider.getPopularSoftwareUriForResolutionAndBuild( version, updateSite ), RepositoryURI.RepositoryMode.ARTIFACT_ONLY ) );
			} else {
				seenRepositoryURIs.add( new RepositoryURI( uriProvider.getPackUriForOnlineInstallsAndUpgrades( version ), uriProvider.getPackUriForResolutionAndBuild( version ), RepositoryURI.RepositoryMode.METADATA_AND_ARTIFACT ) );
			}
		} catch( URISyntaxException e ) {
			// Any bad mirror URI aborts the current version, with the cause kept.
			throw new InvalidRequirementsException( "Unable to determine URI of pack " + version, e );
		}
	}

	/**
	 * Records the content-provider version of each source that makes up the package. Access and
	 * security policies are always read; the environmental policy and the marketplace are read
	 * only when set and found. The delivery package's own version is always read.
	 */
	protected PackageSources calculateSources() {
		PackageSources sources = new PackageSources();
		// The access policy reference is dereferenced directly, so it must be present in the
		// package's policies.
		String accessPolicyID = resolution.getDeliveryPackage().getPolicies().getAccessPolicy().getId();
		if( accessPolicyID != null ) {
			AccessPolicy accessPolicy = resolution.getPackageDependencyProvider().getAccessPolicy( accessPolicyID );
			sources.setAccessPolicy( new PackageSourceVersion( accessPolicyID, accessPolicy.getContentProvider().getVCVersion() ) );
		}
		IDValue envPolicyID = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
		if(envPolicyID != null){
			String policyId = envPolicyID.getId();
			if( policyId != null ) {
				EnvironmentalPolicy environmentalPolicy = resolution.getPackageDependencyProvider().getEnvironmentalPolicy( policyId);
				// An environmental policy that is set but cannot be found is silently left out of
				// the sources.
				if( environmentalPolicy != null )
				sources.setEnvironmentalPolicy( new PackageSourceVersion( policyId, environmentalPolicy.getContentProvider().getVCVersion() ) );
			}
		}
		String securityPolicyID = resolution.getDeliveryPackage().getPolicies().getSecurityPolicy().getId();
		if( securityPolicyID != null ) {
			SecurityPolicy securityPolicy = resolution.getPackageDependencyProvider().getSecurityPolicy( securityPolicyID );
			sources.setSecurityPolicy( new PackageSourceVersion( securityPolicyID, securityPolicy.getContentProvider().getVCVersion() ) );
		}
		DeliveryPackageMarketplace marketplace = resolution.getDeliveryPackage().getMarketplace();
		// A disabled marketplace, or one that cannot be found, is left out.
		if( marketplace != null && !marketplace.hasDisabled() ) {
			Marketplace mp = resolution.getPackageDependencyProvider().getMarketplace( marketplace.getMarketplaceId() );
			if( mp != null )
				sources.setMarketplace( new PackageSourceVersion( marketplace.getMarketplaceId(), mp.getContentProvider().getVCVersion() ) );
		}
		sources.setDeliveryPackage( new PackageSourceVersion( resolution.getDeliveryPackage().getId(), resolution.getDeliveryPackage().getContentProvider().getVCVersion() ) );
		return sources;
	}	
	
	/**
	 * Unchecked, so it can pass through the helper methods without throws clauses.
	 * determineRequirements catches it for each version and records only its message plus the
	 * version.
	 */
	public static final class InvalidRequirementsException extends RuntimeException {

		protected static final long serialVersionUID = -8701905321317030804L;

		public InvalidRequirementsException( String message ) {
			super( message );
		}

		public InvalidRequirementsException( String message, Throwable cause ) {
			super( message, cause );
		}
	}	
}
