/*
 * Turns a resolved on-demand delivery package into one bundled package version: a version record,
 * one install target per platform allowed by the access policy, and sorted sets of software
 * entries and metrics entities. mapResolutions builds the record and its fixed metrics entities,
 * then passes the same URI set, software set and metrics set to populateExposedSoftware and
 * populateExposedIUs, which add to them as they resolve each included item. Included IUs are
 * resolved from a third-party library, from the Eclipse Discovery pack, or from another pack.
 * Lookups go through the inherited resolution and its package dependency provider. Items that
 * cannot be found are either skipped or raise an exception.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.build.PackageBuildService;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.LazyP2SoftwareDescription;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SiteIUsDecorator;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicyRestrictOS;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftwareOverride;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class OnDemandPackageBuildService extends PackageBuildService {

	protected OnDemandPackageBuildService(PackageBuild packageBuild,
			PackageResolution result, IMirrorURIProvider mirrorProvider) {
		super(packageBuild, result, mirrorProvider);
	}

	/**
	 * Adds nothing: no shortcut files are mapped for on-demand packages.
	 */
	@Override
	protected void mapShortcuts(BundledDeliveryPackage dp, AccessPolicy restrictions, File zipRoot, Set<String> files) throws IOException {
	}

	/**
	 * Adds exactly one version to rootDP and fills it; the tempFolder and ids arguments are not
	 * read here.
	 */
	@Override
	protected void mapResolutions(File tempFolder, Set<String> ids,
			BundledDeliveryPackage rootDP) throws Exception {
		BundledDeliveryPackageVersion dpv = new BundledDeliveryPackageVersion();
		// The IU version is converted through its string form into an OSGi Version.
		dpv.setVersion(new Version(resolution.getIUVersion().toString()));

		contributeMappingURIs(dpv);
		DeliveryPackage dpackage = resolution.getDeliveryPackage();
		// Takes the first version from the primary pack reference's iterator; an empty collection
		// makes next() throw NoSuchElementException.
		dpv.setPackVersion(dpackage
				.getPrimaryPackReference().getVersions().iterator().next()
				.getVersion());

		// The version is attached to rootDP before it is filled, so every setter below changes the
		// object already held by rootDP.
		rootDP.getVersions().add(dpv);

		IDValue accessPolicy = dpackage.getPolicies().getAccessPolicy();
		AccessPolicy appPolicy = resolution.getPackageDependencyProvider()
				.getAccessPolicy(accessPolicy.getId());
		// A null restrictOS means no OS restriction, and the loop then keeps every architecture.
		AccessPolicyRestrictOS restrictOS = appPolicy.getRestrictOS();

		Set<URI> uris = new HashSet<URI>();

		// Every target of this version gets this same ID, built from the delivery package ID.
		String id = "ondemand." + dpackage.getId();

		for (TargetPackageArchitectures vers : TargetPackageArchitectures
				.values()) {
			// && binds tighter than ||, so with a restriction each OS clause passes for
			// architectures of other OSes and fails only for its own OS when that OS is not
			// allowed. For example, a restriction allowing only Windows drops the linux and macosx
			// entries; an architecture whose OS is none of the three names is always kept.
			if (restrictOS == null
					|| (!"linux".equals(vers.getOS()) || restrictOS.hasLinux())
					&& (!"macosx".equals(vers.getOS()) || restrictOS.hasMac())
					&& (!"win32".equals(vers.getOS())
							|| restrictOS.hasWindows())) {
				BundledDeliveryPackageVersionTarget target = new BundledDeliveryPackageVersionTarget(
						dpv);
				target.setID(id);
				target.setArch(vers.getArch());
				target.setOs(vers.getOS());
				target.setWs(vers.getWS());

				dpv.getArchitectures().add(target);
			}
		}

		// TreeSets keep both collections ordered, and an element that compares equal to one
		// already present is not added again, so repeated metrics entities collapse to one.
		SortedSet<BundledDeliveryPackageVersionSoftware> softwares = new TreeSet<BundledDeliveryPackageVersionSoftware>();
		SortedSet<BundledDeliveryPackageMetricEntity> metricEntities = new TreeSet<BundledDeliveryPackageMetricEntity>();

		// Marketplace entities are added only when a marketplace is configured and not disabled: a
		// global one with the fixed ID "system-wide" and one for the specific marketplace ID.
		if (dpackage.getMarketplace()!=null && !dpackage.getMarketplace().hasDisabled()) {
		    //'global' entity
		    BundledDeliveryPackageMetricEntity dpe = new BundledDeliveryPackageMetricEntity();
		    dpe.setType(GlobalMetricsEntityType.GLOBAL_MARKETPLACE.name());
            dpe.setId("system-wide");
            metricEntities.add(dpe);
            
		    dpe = new BundledDeliveryPackageMetricEntity();
		    dpe.setType(GlobalMetricsEntityType.MARKETPLACE.name());
            dpe.setId(dpackage.getMarketplace().getMarketplaceId());
            metricEntities.add(dpe);
		}
		
		// Package, primary pack and license group entities are added for every package, whatever
		// its marketplace setting.
		BundledDeliveryPackageMetricEntity dpe = new BundledDeliveryPackageMetricEntity();
		dpe.setType(GlobalMetricsEntityType.PACKAGE.name());
		dpe.setId(dpackage.getId());
		metricEntities.add(dpe);
        
        dpe = new BundledDeliveryPackageMetricEntity();
        dpe.setType(GlobalMetricsEntityType.PACK.name());
        dpe.setId(dpackage.getPrimaryPack().getId());
        metricEntities.add(dpe);

        dpe = new BundledDeliveryPackageMetricEntity();
        dpe.setType(GlobalMetricsEntityType.LICENSE_GROUP.name());
        // The license group is derived from the latest version of the primary pack reference
        // together with the package.
        dpe.setId(LicenseUtil.getLicenseGroup(dpackage.getPrimaryPackReference().getLatestVersion(), dpackage)); 
        metricEntities.add(dpe);
        
		// Exposed software is handled before included IUs; both add to the same three sets.
		populateExposedSoftware(uris, softwares, metricEntities, dpackage.getIncludedSoftware());
		populateExposedIUs(uris, softwares, metricEntities, dpackage.getIncludedIUs());

		dpv.setSoftware(softwares);
		dpv.setMetricEntities(metricEntities);
	}

	private void populateExposedIUs(
	        Set<URI> uris,
	        SortedSet<BundledDeliveryPackageVersionSoftware> softwares,
	        SortedSet<BundledDeliveryPackageMetricEntity> metricEntities,
	        SortedSet<DeliveryPackageIncludeExposedIU> athirdPartyUnudledIU) {
	    // With no included IUs the method returns before building the p2 repository.
	    if (athirdPartyUnudledIU==null || athirdPartyUnudledIU.isEmpty())
	        return;
	    
	    // An in-memory composite repository built from the shared P2 agent, used below to resolve
	    // every included IU.
	    CompositeMetadataRepository repository = CompositeMetadataRepository.createMemoryComposite(P2Provider.getAgent());
	    
        for (PackageRequirementsVersion rv : resolution.getRequirements()) {
        	for (RepositoryURI ruri : rv.getURIs()) {
        		// Only metadata URIs of the requirements become children of the composite; other
        		// repository URIs are skipped.
        		if (!ruri.isMetadata())
        			continue;
        		
        		repository.addChild(ruri.getUriForResolutionAndBuild());
        	}
        }
	    
        for (DeliveryPackageIncludeExposedIU unbundledIU : athirdPartyUnudledIU) {
        	// A requirement in the p2 IU namespace on the included IU's ID, with no version range
        	// and no filter; both branches below resolve it against the composite.
        	IRequirement req = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", unbundledIU.getId(), null, null, false, true);
        	// Library includes are looked up as third-party library versions; pack includes go to
        	// one of the two helpers; any other include source adds nothing.
        	if (unbundledIU.getFrom() ==  DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY) {
        		Version version = unbundledIU.getVersion();
        		String library = unbundledIU.getReference();
        		
        		VersionRange range = null;
        		// A non-empty version becomes an exact inclusive range, e.g. 1.2.0 gives [1.2.0,
        		// 1.2.0]; a null or empty version passes a null range to the lookup.
        		if (version != null && !version.equals(Version.emptyVersion))
        			range = new VersionRange(version, true, version, true);
        		ThirdPartyLibraryVersion libVersion = resolution.getPackageDependencyProvider().getThirdPartyLibraryVersion(library, range);
        		// A library that cannot be found stops the whole build with
        		// IllegalArgumentException.
        		if (libVersion==null)
        			throw new IllegalArgumentException("Unable to find required library " + library + "/" + version);
        		addURIsForThirdPartyLibrary(libVersion, uris);
                addMetricEntity(GlobalMetricsEntityType.LIBRARY, library, metricEntities);
                addMetricEntity(GlobalMetricsEntityType.LIBRARY_VERSION, library + "::" + libVersion.getVersion(), metricEntities);
                // The software entity ID is the library name, "::" and a metric ID derived from
                // the IU ID by MetricIDService.
                addMetricEntity(GlobalMetricsEntityType.LIBRARY_SOFTWARE, library + "::" + MetricIDService.installableUnitIDToMetricID(unbundledIU.getId(), 16), metricEntities);
        		
        		LazyP2SoftwareDescription software = new LazyP2SoftwareDescription(req, libVersion.getId(), "thirdparty", false);
        		// The library's IU is resolved against the composite repository; a null result
        		// adds no software, although the URI and metrics entities above have already been
        		// added.
        		BundledDeliveryPackageVersionSoftware resolvedSoftware = software.resolveSoftware(repository);
        		if (resolvedSoftware!=null)
        			softwares.add(resolvedSoftware);
        	} else if (unbundledIU.getFrom() ==  DeliveryPackageIncludeExposedIU.IncludeFrom.PACK) {
        	    // The "eclipse-discovery" reference is resolved per target Eclipse version instead
        	    // of through the p2 repository.
        	    if ("eclipse-discovery".equals(unbundledIU.getReference())) {
        	        addDiscoveryIncludedIU(unbundledIU, softwares, metricEntities);
        	    } else {
        	        addPackIncludedIU(uris, softwares, metricEntities, repository, unbundledIU, req);
        	    }
        	}
        		
        }
	}
	
    /**
     * Builds one "pack" software entry whose default version is the highest matching IU version
     * across all target Eclipse versions, plus one override for each Eclipse version whose IU
     * version differs. Any target version with no matching pack version, site IU list or IU ID
     * raises InvalidRequirementsException.
     */
    protected void addDiscoveryIncludedIU(
            DeliveryPackageIncludeExposedIU unbundledIU,
            SortedSet<BundledDeliveryPackageVersionSoftware> softwares,
            SortedSet<BundledDeliveryPackageMetricEntity> metricEntities) {
        //resolve the IU against the Eclipse Discovery pack 
        Set<Version> targetEclipseVersions = new HashSet<Version>();
        // The target Eclipse versions come from the first secondary pack; first() throws
        // NoSuchElementException when there are no secondary packs.
        DeliveryPackageReferencedPack next = resolution.getDeliveryPackage().getSecondaryPacks().first();
        DeliveryPackagePackVersions getVersions = next.getVersions();
        if (getVersions!=null) {
            for (IDValue v : getVersions.getVersions()) {
                Version version = new Version(v.getId());
                targetEclipseVersions.add(version);
            }
        } 
        
        //the list of IUs that are included from each Eclipse release
        SortedMap<Version, InstallableUnitID> IUsForEclipseVersions = new TreeMap<Version, InstallableUnitID>();
        Version latestTestedIU = null;
        for (Version version : targetEclipseVersions) {
            // Looks up the discovery pack version with an exact range per Eclipse version, e.g.
            // [4.6, 4.6] for 4.6.
            SoftwarePackVersion version2 = resolution.getPackageDependencyProvider().getPackVersion("eclipse-discovery", new VersionRange(version, true, version, true));
            if (version2==null)
                throw new PackageRequirementsService.InvalidRequirementsException("Unable to find Eclipse pack for version " + version);
            
            SiteIUsDecorator siteIUsDecorator = version2.getDecorator(SiteIUsDecorator.class, null);
            InstallableUnitIDs ius = siteIUsDecorator.getSiteIUs();
            if (ius==null)
                throw new PackageRequirementsService.InvalidRequirementsException("IUs for version " + version + " could not be found");
            
            InstallableUnitID matchingIU = null;
            // Linear scan; the first site IU whose ID equals the included IU's ID is used.
            for (InstallableUnitID testedIU : ius.getIUs()) {
                if (testedIU.getId().equals(unbundledIU.getId())) {
                    matchingIU = testedIU;
                    break;
                }
            }
            if (matchingIU == null)
                throw new PackageRequirementsService.InvalidRequirementsException("Eclipse Discovery software " + unbundledIU.getId() + " is not available for Eclipse version " + version);
            
            // Keeps the highest IU version seen so far; e.g. IU 2.0 for Eclipse 4.5 and 2.1 for
            // 4.6 leaves 2.1.
            if (latestTestedIU == null || matchingIU.getVersion().compareTo(latestTestedIU)>0)
                latestTestedIU = matchingIU.getVersion();
            
            IUsForEclipseVersions.put(version, matchingIU);
        }

        //add the discovery pack to metrics
        addMetricEntity(GlobalMetricsEntityType.PACK, "eclipse-discovery", metricEntities);
        addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, "eclipse-discovery" + "::" + unbundledIU.getId(), metricEntities);

        //add the resolved IUs to software
        BundledDeliveryPackageVersionSoftware software = new BundledDeliveryPackageVersionSoftware();
        software.setId(unbundledIU.getId());
        software.setScope("eclipse-discovery");
        // The map is ordered by Eclipse version, so the title comes from the IU for the highest
        // Eclipse version; with no target versions the map is empty and lastKey() throws
        // NoSuchElementException.
        software.setTitle(IUsForEclipseVersions.get(IUsForEclipseVersions.lastKey()).getLabel());
        software.setType("pack");
        software.setVersion(latestTestedIU);
        
        // Continuing the example, 4.5 gets an override with IU version 2.0, while 4.6 matches the
        // default 2.1 and gets none.
        for (Map.Entry<Version, InstallableUnitID> ireq : IUsForEclipseVersions.entrySet()) {
            if (ireq.getValue().getVersion().equals(latestTestedIU))
                continue;

            InstallableUnitID latestIU = ireq.getValue();

            BundledDeliveryPackageVersionSoftwareOverride override = new BundledDeliveryPackageVersionSoftwareOverride();
            override.setTitle(latestIU.getLabel());
            override.setEclipseVersion(ireq.getKey());
            override.setSoftwareVersion(latestIU.getVersion());
            software.getVersionsOverride().add(override);
        }
        
        softwares.add(software);
    }

    /**
     * Resolves an IU included from a regular pack: exact version lookup when a version is given,
     * then download URI, three metrics entities and p2 resolution against the composite.
     */
    protected void addPackIncludedIU(
            Set<URI> uris,
            SortedSet<BundledDeliveryPackageVersionSoftware> softwares,
            SortedSet<BundledDeliveryPackageMetricEntity> metricEntities,
            CompositeMetadataRepository repository,
            DeliveryPackageIncludeExposedIU unbundledIU,
            IRequirement req) {
        Version version = unbundledIU.getVersion();
        String pack = unbundledIU.getReference();
        
        VersionRange range = null;
        if (version != null && !version.equals(Version.emptyVersion))
        	range = new VersionRange(version, true, version, true);
        SoftwarePackVersion version2 = resolution.getPackageDependencyProvider().getPackVersion(pack, range);
        // A missing pack stops the build with IllegalArgumentException, as for missing libraries.
        if (version2==null)
        	throw new IllegalArgumentException("Unable to find required pack " + pack + "/" + version);
        addURIsForPack(version2, uris);
        addMetricEntity(GlobalMetricsEntityType.PACK, pack, metricEntities);
        addMetricEntity(GlobalMetricsEntityType.PACK_VERSION, pack + "::" + version2.getVersion(), metricEntities);
        addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, pack + "::" + unbundledIU.getId(), metricEntities);
        
        // Unlike the library branch, the pack reference itself is passed as the second argument,
        // with type "pack".
        LazyP2SoftwareDescription software = new LazyP2SoftwareDescription(req, unbundledIU.getReference(), "pack", false);
        BundledDeliveryPackageVersionSoftware resolvedSoftware = software.resolveSoftware(repository);
        if (resolvedSoftware!=null)
        	softwares.add(resolvedSoftware);
    }

	/**
	 * Adds the download-site URL for the library ID followed by "/" and the library version; e.g.
	 * base B and version 1.0 give "B/1.0".
	 */
	protected void addURIsForThirdPartyLibrary(ThirdPartyLibraryVersion libVersion, Set<URI> uris) {
		try {
			String urlTo = DeliveryURLService.getURLTo(WSType.DLSITE, libVersion.getId());
			uris.add(new URI(urlTo + "/"
					+ libVersion.getVersion()));
		} catch (URISyntaxException e) {
			// A malformed URI is rethrown as InvalidRequirementsException with the cause kept.
			throw new PackageRequirementsService.InvalidRequirementsException(
					"Unable to determine URI of library " + libVersion, e);
		}
		
	}

	/**
	 * Same URI scheme as for libraries, using the pack version's ID and version.
	 */
	protected void addURIsForPack(SoftwarePackVersion version2, Set<URI> uris) {
		try {
			String urlTo = DeliveryURLService.getURLTo(WSType.DLSITE, version2.getId());
			uris.add(new URI(urlTo + "/"
					+ version2.getVersion()));
		} catch (URISyntaxException e) {
			throw new PackageRequirementsService.InvalidRequirementsException(
					"Unable to determine URI of pack " + version2, e);
		}
	}

	/**
	 * For each included exposed software, fixes its version, builds a software entry with
	 * per-Eclipse-target overrides and adds URIs and metrics for the roots it uses. Entries whose
	 * pack, allowed version or exposed software cannot be found are skipped without error.
	 */
	protected void populateExposedSoftware(
			Set<URI> uris,
			SortedSet<BundledDeliveryPackageVersionSoftware> softwares,
			SortedSet<BundledDeliveryPackageMetricEntity> metricEntities,
			SortedSet<DeliveryPackageIncludeExposedSoftware> exposedSoftwareIds) {
		if (exposedSoftwareIds == null)
			return;

		for (DeliveryPackageIncludeExposedSoftware esId : exposedSoftwareIds) {
			// Finds the pack by reference with VersionRange.emptyRange; only its software pack and
			// exposed software are used below.
			SoftwarePackVersion packVersion = resolution.getPackageDependencyProvider().getPackVersion(esId.getReference(), VersionRange.emptyRange);
			if (packVersion == null) {
				continue;
			}
			
			// With no version given, the highest allowed version is written into esId itself, so
			// the lookup below uses it.
			if (esId.getVersion() == null || Version.emptyVersion.equals(esId.getVersion())) {
				SoftwarePack softwarePack = packVersion.getSoftwarePack();
				setLatestSoftwareVersion(resolution.getDeliveryPackage(), esId, softwarePack);
			} else {
    			SortedSet<SoftwarePackVersion> versions = packVersion
    					.getSoftwarePack().getVersions();

    			// An explicit version that is not among the allowed exposed versions makes the
    			// entry be skipped.
    			if (!ExposedSoftwareVersionHelper.getExposedSoftwareVersions(
    					esId, resolution.getPackageDependencyProvider(), versions,
    					resolution.getDeliveryPackage()).contains(esId.getVersion())) {
    				continue;
    			}
			}

			ExposedSoftware exposedSoftware = packVersion.getSoftwarePack()
					.getExposedSoftwareByIDVersion(esId.getId(), esId.getVersion());

			if (exposedSoftware != null) {
				SortedSet<InstallableRoot> roots = exposedSoftware
						.getInstallableRoots();

				BundledDeliveryPackageVersionSoftware software = new BundledDeliveryPackageVersionSoftware();
				software.setTitle(exposedSoftware.getName());
				// The default version comes from the last installable root in sorted order; last()
				// throws NoSuchElementException if there are no roots.
				software.setVersion(roots.last().getVersion());
				software.setId(exposedSoftware.getSoftwareId());
				software.setScope(packVersion.getId());
				software.setType("exposedsoftware");

				//the target Eclipse versions of the package
				Set<Version> targetEclipseVersions = new HashSet<Version>();
				// Same target Eclipse versions as in addDiscoveryIncludedIU: those of the first
				// secondary pack.
				DeliveryPackageReferencedPack next = resolution.getDeliveryPackage().getSecondaryPacks().first();
				DeliveryPackagePackVersions getVersions = next.getVersions();
				if (getVersions != null) {
					for (IDValue v : getVersions.getVersions()) {
						Version version = new Version(v.getId());
						targetEclipseVersions.add(version);
					}
				}

				for (Version tev : targetEclipseVersions) {
					ExposedSoftware targetESw = exposedSoftware;
					// For each target, the root is first looked up on the chosen exposed software;
					// if none matches, the same ID and version are looked up filtered by that
					// Eclipse target, and its root is used.
					InstallableRoot targetRoot = findRootForTarget(exposedSoftware, tev);
					if (targetRoot == null) {
						targetESw = packVersion.getSoftwarePack().getExposedSoftwareByIDVersionFilteredByTargetEclipse(esId.getId(), esId.getVersion(), tev);
						if (targetESw!=null)
							targetRoot = findRootForTarget(targetESw, tev);
					}
					// A target Eclipse version with no root in either lookup fails the whole
					// build.
					if (targetRoot == null)
						throw new PackageRequirementsService.InvalidRequirementsException(
								"Unable to find exposed software "
										+ exposedSoftware.getName()
										+ " for Eclipse target " + tev);

					// An override is recorded only when the target's root version differs from the
					// default, and only then are the URIs and metrics of that root's parent pack
					// version added.
					if (!targetRoot.getVersion().equals(software.getVersion())) {
						BundledDeliveryPackageVersionSoftwareOverride override = new BundledDeliveryPackageVersionSoftwareOverride();
						override.setTitle(targetESw.getName());
						override.setEclipseVersion(tev);
						override.setSoftwareVersion(targetRoot.getVersion());
						software.getVersionsOverride().add(override);
						
						//make sure we get the required URIs
						addURIsForExtraSoftware(exposedSoftware, targetRoot, (SoftwarePackVersion) targetESw.getParent(), uris, metricEntities);
					}
				}
				
				// The default root's URIs and metrics are added for every software entry that was
				// built, overrides or not.
				softwares.add(software);
				
				//make sure we get the required URIs
				addURIsForExtraSoftware(exposedSoftware, roots.last(), (SoftwarePackVersion) exposedSoftware.getParent(), uris, metricEntities);
			}
		}
	}

	/**
	 * Returns the root named by the first visibility that has an include-if on the
	 * "eclipse-discovery" pack whose range includes tev; e.g. an include-if range [4.5, 4.6)
	 * matches 4.5 but not 4.6. Returns null when no visibility matches or no root has the named
	 * ID.
	 */
	private InstallableRoot findRootForTarget(ExposedSoftware trgESw, Version tev) {
		String targetRootId = null;
		
		for (Visibility v : trgESw.getVisibilities()) {
			if (v.getIncludeIfs()==null)
				continue;
			for (IncludeIf ii : v.getIncludeIfs()) {
				if ("eclipse-discovery".equals(ii.getPackId()) && ii.getVersionRange().isIncluded(tev)) {
					targetRootId =  v.getRootId();
					break;
				}
			}
			
			// Visibilities are checked in order and the first match wins; later visibilities are
			// not examined.
			if (targetRootId != null)
				break;
		}
		
		if (targetRootId!=null) {
			for (InstallableRoot r : trgESw.getInstallableRoots()) {
				if (r.getId().equals(targetRootId))
					return r;
			}
		}
		
		return null; 
	}

	/**
	 * Takes the last element of the sorted allowed versions, the highest, and stores it on esId;
	 * an empty set makes last() throw NoSuchElementException.
	 */
	private void setLatestSoftwareVersion(DeliveryPackage deliveryPackage, DeliveryPackageIncludeExposedSoftware esId, SoftwarePack softwarePack) {
		SortedSet<SoftwarePackVersion> versions = softwarePack.getVersions();
		SortedSet<Version> exposedSoftwareVersions = ExposedSoftwareVersionHelper.getExposedSoftwareVersions(esId, resolution.getPackageDependencyProvider(), versions, deliveryPackage);
		Version lastVersion = exposedSoftwareVersions.last();
		esId.setVersion(lastVersion);
	}
	
	/**
	 * Records pack-software, pack and pack-version metrics entities for the root's parent pack
	 * version, then adds its update-site URIs.
	 */
	protected void addURIsForExtraSoftware(ExposedSoftware esw, InstallableRoot targetRoot,
			SoftwarePackVersion parentVer, Set<URI> uris,
			SortedSet<BundledDeliveryPackageMetricEntity> metricEntities) {
	    // The pack-software ID uses the exposed software's name, not its ID, after "::".
	    String swId = parentVer.getId() + "::" + esw.getName();
	    addMetricEntity(GlobalMetricsEntityType.PACK_SOFTWARE, swId, metricEntities);
	    
	    addMetricEntity(GlobalMetricsEntityType.PACK, parentVer.getId(), metricEntities);
	    addMetricEntity(GlobalMetricsEntityType.PACK_VERSION, parentVer.getId() + "::" + parentVer.getVersion(), metricEntities);
        addExtraSoftwareURIsForPackVersion(targetRoot, parentVer, esw, uris);
				
	}

    /**
     * Creates and adds one entity of the given type and ID; the TreeSet drops it if an equal
     * entity is already present.
     */
    protected void addMetricEntity(GlobalMetricsEntityType entityType, String entityId, SortedSet<BundledDeliveryPackageMetricEntity> metricEntities) {
        BundledDeliveryPackageMetricEntity dpe = new BundledDeliveryPackageMetricEntity();
        dpe.setType(entityType.name());
        dpe.setId(entityId);
        metricEntities.add(dpe);
    }	

	/**
	 * Adds one URI per local update site in the root's metadata, in the form download-site URL for
	 * the pack ID, "/", pack version, "/", site path. A root without metadata adds nothing.
	 */
	protected void addExtraSoftwareURIsForPackVersion(
			InstallableRoot targetRoot, SoftwarePackVersion version, ExposedSoftware esw, Set<URI> uris) {
		try {
			if (targetRoot.getMetadata()!=null) {
				SortedSet<LocalUpdateSite> metadata = targetRoot.getMetadata();
				for (LocalUpdateSite localUpdateSite : metadata) {
					String urlTo = DeliveryURLService.getURLTo(WSType.DLSITE, version.getId());
					uris.add(new URI(urlTo + "/"
							+ version.getVersion() + "/"
							+ localUpdateSite.getPath()));
				}
			}
		} catch (URISyntaxException e) {
			// A malformed URI is rethrown as InvalidRequirementsException naming the pack version.
			throw new PackageRequirementsService.InvalidRequirementsException(
					"Unable to determine URI of pack " + version, e);
		}
	}
}
