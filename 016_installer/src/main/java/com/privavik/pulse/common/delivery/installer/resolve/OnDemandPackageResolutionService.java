/*
 * Builds an on-demand installer site for one delivery package by generating p2 installable units,
 * pulling in what they depend on, and writing a local metadata and artifact repository pair.
 * resolveRequirements is the entry point. It creates one filtered unit per supported architecture
 * and requirement version, plus an aggregator group unit, a shared singleton unit and a category
 * over the aggregator. Those units are sliced against a composite of the metadata repositories,
 * and every referenced artifact is looked up in a composite of artifact repositories and runtime
 * sites. Units whose touchpoints both set and clear the VM are rewritten without those
 * instructions before publishing. Failures are not thrown but added as error statuses to the
 * shared resolution object, which also receives the generated unit version.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.resolve.internal.PatchableIU;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.director.PermissiveSlicer;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class OnDemandPackageResolutionService extends PackageResolutionService {

	/**
	 * Parent directory of the generated site; both repositories and the p2.index file go into its
	 * site subdirectory.
	 */
	private File targetDirectory;
	/**
	 * Consulted only for the bundled WSEND mapping stored as a property on the aggregator unit.
	 */
	private IMirrorURIProvider mirrorProvider;
	/**
	 * Extra artifact repositories added to the artifact composite; the set is iterated without a
	 * null check, so callers must pass a set, possibly empty.
	 */
	private Set<URI> runtimeSites;
	/**
	 * Extra units published with the site and whose artifacts are resolved like the generated
	 * ones; null is allowed and skipped.
	 */
	private Set<IInstallableUnit> runtimeIUs;
	
	public OnDemandPackageResolutionService( 		
			PackageResolution resolution,
			File targetDirectory,  
			IMirrorURIProvider mirrorProvider,
			Set<URI> runtimeSites,
			Set<IInstallableUnit> runtimeIUs ) {
		super( resolution );
		
		this.targetDirectory = targetDirectory;
		this.mirrorProvider = mirrorProvider;
		this.runtimeSites = runtimeSites;
		this.runtimeIUs = runtimeIUs;
	}
	
	public void resolveRequirements( IProgressMonitor monitor ) {
		// Total ticks are requirements × (architecture count − 1) × 5 + 50; for example 2
		// requirement versions and 4 architecture values give 2×3×5+50 = 80. The slicing and query
		// steps below take 20 and 5 of them.
		SubMonitor sm = SubMonitor.convert( 
				monitor, "Preparing requirements for " + resolution.getDeliveryPackage().getBranding().getTitle(),
				resolution.getRequirements().size() * (TargetPackageArchitectures.values().length - 1) * 5 + 50 );
		
		// Every generated id derives from this prefix; a package id abc gives ondemand.abc, which
		// is also the aggregator's id and the name of the shared on-demand capability.
		String idPrefix = "ondemand." + resolution.getDeliveryPackage().getId();
		String qualifier = calculateVersionQualifier();
		Set supportedOSs = calculateSupportedOSs();
		Set metadataUris = new HashSet();
		Set artifactUris = new HashSet();
		Set ius = new HashSet();
		// All generated units share version 1.0.0.<qualifier>; storing it on the resolution lets
		// later steps refer to the same version.
		Version iuVersion = Version.createOSGi( 1, 0, 0, qualifier );
		resolution.setIUVersion( iuVersion );
		
		// The package id becomes the qualifier, so each package gets its own version under the one
		// shared singleton id. Because that unit is a singleton, p2 cannot install two versions of
		// it side by side, which allows at most one such on-demand package per installation.
		Version singletonVersion = Version.createOSGi( 1, 0, 0, resolution.getDeliveryPackage().getId() );
		String singletonId = "singleton.ondemand.install";
		
		for ( PackageRequirementsVersion packageRequirements : resolution.getRequirements() ) {			
			// URIs are collected across all requirement versions and deduplicated by the sets;
			// metadata uses the resolution-and-build URI, while artifacts use the online-install
			// URI.
			for ( RepositoryURI uri : packageRequirements.getURIs() ) {
				if ( uri.isMetadata() ) {
					metadataUris.add( uri.getUriForResolutionAndBuild() );
				}
				if ( uri.isArtifact() ) {
					artifactUris.add( uri.getUriForOnlineInstallsAndUpgrades() );
				}
			}
			
			for ( TargetPackageArchitectures architecture : TargetPackageArchitectures.values() ) {
				// Architectures whose OS the package does not support get no unit for this
				// requirement version.
				if ( !supportedOSs.contains( architecture.getOS() ) ) {
					continue;
				}

				// Only the first auxiliary version is used as the package's platform version; its
				// string form is reparsed into a p2 Version.
				Version packageVersion = Version.parseVersion( packageRequirements
						.getAuxilliaryVersions().iterator().next()
						.getVersion().toString() );
				
				InstallableUnitDescription iuDescription = new InstallableUnitDescription();
				// With prefix ondemand.abc and version 4.3.0 this gives ondemand.abc.4_3_0
				// followed by the architecture suffix, so ids differ per version and architecture.
				String iuId = idPrefix + "." + packageVersion.toString().replace( '.', '_' ) + architecture.getIUSuffix();
				List allRequirements = new ArrayList();
				allRequirements.addAll( packageRequirements.getRequirements().getRequirementsForResolution() );
				
				// Adds the platform feature, runtime UI and marketplace client requirements
				// derived from the package version.
				addEclipsePlatformRequirements( packageVersion, allRequirements );
				
				Map artifactToBundleCategoryMapping = new HashMap();
				List patchableIUs = new ArrayList();
				// patchableIUs collects the extra units created for this id and architecture; they
				// join the published set on the next line.
				createEnvironmentalLaunchAndPatchIUs(iuId, architecture, allRequirements, patchableIUs, artifactToBundleCategoryMapping, null, packageRequirements);
				ius.addAll( patchableIUs );				
				
				iuDescription.addRequirements( allRequirements );
				// Each architecture unit provides its own id capability and also the shared
				// secure.delivery.ondemand capability named by the prefix, which is what the
				// aggregator requires.
				iuDescription.addProvidedCapabilities(
						Collections.singleton( MetadataFactory.createProvidedCapability( 
								"org.eclipse.equinox.p2.iu", 
								iuId, 
								iuVersion ) ) );
				iuDescription.addProvidedCapabilities( 
						Collections.singleton( MetadataFactory.createProvidedCapability( 
								"secure.delivery.ondemand", 
								idPrefix, 
								iuVersion ) ) );
				iuDescription.setFilter( architecture.getFilter() );
				iuDescription.setId( iuId );
				iuDescription.setProperty( "org.eclipse.equinox.p2.name", resolution.getDeliveryPackage().getBranding().getTitle() );
				iuDescription.setSingleton( true );
				
				// The update range [0.0.0, iuVersion) lets this unit replace any lower-versioned
				// unit with the same id.
				iuDescription.setUpdateDescriptor( 
						MetadataFactory.createUpdateDescriptor( 
							iuId, 
							new VersionRange(
								Version.emptyVersion, 
								true, 
								iuVersion, 
								false ),
							0, 
							null ) );
				
				iuDescription.setVersion( iuVersion );
				
				ius.add( MetadataFactory.createInstallableUnit( iuDescription ) );				
			}
		}
				
		Set requirements = new HashSet();
		// Requires exactly iuVersion of the shared capability: non-optional, greedy, and with
		// multiple false, so a single architecture unit satisfies it; the architecture filters
		// decide which one applies.
		requirements.add(
				MetadataFactory.createRequirement( "secure.delivery.ondemand", idPrefix, new VersionRange(
						iuVersion, true, iuVersion, true), null, false, false, true ) );
		// The 1..1 cardinality ties the aggregator to exactly the singleton version carrying this
		// package's id.
		requirements.add(
				MetadataFactory.createRequirement( "org.eclipse.equinox.p2.iu", singletonId, new VersionRange(
						singletonVersion, true, singletonVersion, true), null, 1, 1, true ) );
		InstallableUnitDescription aggregatorDescription = new InstallableUnitDescription();
		aggregatorDescription.addProvidedCapabilities(
				Collections.singleton( MetadataFactory.createProvidedCapability( 
						"org.eclipse.equinox.p2.iu", 
						idPrefix, 
						iuVersion ) ) );
		aggregatorDescription.setId( idPrefix );
		aggregatorDescription.setProperty( "org.eclipse.equinox.p2.name", resolution.getDeliveryPackage().getBranding().getTitle() );
		aggregatorDescription.setProperty( "org.eclipse.equinox.p2.provider", "Secure Delivery Center" );
		// Marking the aggregator as a group makes p2 treat it like a feature group, the unit that
		// is selected for install.
		aggregatorDescription.setProperty( "org.eclipse.equinox.p2.type.group", "true" );
		aggregatorDescription.setSingleton( true );
		// Same update rule as the architecture units: any lower version of the aggregator id can
		// be replaced.
		aggregatorDescription.setUpdateDescriptor( 
				MetadataFactory.createUpdateDescriptor( 
					idPrefix, 
					new VersionRange(
						Version.emptyVersion, 
						true, 
						iuVersion, 
						false ),
					0, 
					null ) );
		aggregatorDescription.setVersion( iuVersion );

		aggregatorDescription.setProperty( "com.privavik.delivery.metadata.iu.type", "package.lineup" );
		aggregatorDescription.setProperty( "com.privavik.delivery.metadata.iu.package.type", "ondemand" );
		
		aggregatorDescription.setProperty( "com.privavik.sdc.marketplace.primary.iu", String.valueOf( true ) );
		aggregatorDescription.setProperty( 
				"metadata.version.provider", 
				String.valueOf( true ) );
		aggregatorDescription.setProperty( 
				"metadata.version.promotion", 
				resolution.getDeliveryPackage().getContentProvider().getVCVersion() );
		aggregatorDescription.setProperty( "metadata.wsend.web.mapping", mirrorProvider.getBundledMappings().get( BundledWSType.WSEND ) );
		
		// An in-memory composite over all collected metadata URIs; it is only queried by the
		// slicer below and is never written.
		CompositeMetadataRepository metadataRepo = CompositeMetadataRepository.createMemoryComposite( P2Provider.getAgent() );
		for ( URI metaUri : (Set<URI>) metadataUris ) {
			metadataRepo.addChild( metaUri );
		}
		
		aggregatorDescription.addRequirements( requirements );		
		IInstallableUnit manageIU = MetadataFactory.createInstallableUnit( aggregatorDescription );
		// The category requires manageIU at its exact version; both units are added to the
		// published set.
		IInstallableUnit category = createCategory(manageIU, manageIU.getVersion());
		ius.add(manageIU);
		ius.add(category);		

		InstallableUnitDescription singletonDescription = new InstallableUnitDescription();
		singletonDescription.addProvidedCapabilities(
				Collections.singleton( MetadataFactory.createProvidedCapability( 
						"org.eclipse.equinox.p2.iu", 
						singletonId, 
						singletonVersion ) ) );
		singletonDescription.setId( singletonId );
		singletonDescription.setProperty( "org.eclipse.equinox.p2.name", "OnDemand Singleton");
		singletonDescription.setProperty( "org.eclipse.equinox.p2.provider", "Secure Delivery Center" );
		singletonDescription.setSingleton( true );
		singletonDescription.setVersion( singletonVersion );
		ius.add( MetadataFactory.createInstallableUnit( singletonDescription ) );
		
		//slice the metadata repositories for everything the IUs above require
		PermissiveSlicer slicer = 
				new PermissiveSlicer(
						metadataRepo, 
						new Hashtable(), 
						true, 
						true, 
						true,
						false,
						false);
		IQueryable output = slicer.
			slice( ius, sm.newChild( 20 ) );
		
		// Starts from the generated units so they are published even though they exist only in
		// memory; the set drops duplicates returned by the slice.
		Set allIUs = new HashSet( ius );
		
		IQueryResult result = output.query( QueryUtil.ALL_UNITS, sm.newChild( 5 ) );	
		allIUs.addAll( result.toSet() );
		
		if ( runtimeIUs != null ) {
			allIUs.addAll( runtimeIUs );
		}
		
		//resolve the artifacts
		Set<IArtifactKey> artifactKeys = new HashSet<IArtifactKey>();
		// A null artifact collection is skipped; an empty one simply adds nothing.
		for (IInstallableUnit iu : (Set<IInstallableUnit>) allIUs) {
			if (iu.getArtifacts() == null) {
				continue;
			}
			
			artifactKeys.addAll(iu.getArtifacts());
		}
		
		//create the composite artifact repo of all available artifact repos
		CompositeArtifactRepository artifactRepo = CompositeArtifactRepository.createMemoryComposite( P2Provider.getAgent() );
		for ( URI artifactUri : (Set<URI>) artifactUris ) {
			artifactRepo.addChild( artifactUri );
		}
		// Runtime sites join the same composite so that artifacts of the runtime units can be
		// found.
		for (URI runtimeSite : runtimeSites) {
			artifactRepo.addChild(runtimeSite);
		}
		
		//resolve the artifact keys to the specific artifacts to use/download
		Set missingArtifactKeys = new HashSet();
		Set resolvedArtifacts = new HashSet();
		for ( IArtifactKey key : artifactKeys ) {
			// Every descriptor for a key is kept, so a key present in several child repositories
			// yields several entries.
			IArtifactDescriptor[] descriptors = artifactRepo.getArtifactDescriptors( key );
			if ( descriptors == null || descriptors.length == 0 ) {
				missingArtifactKeys.add( key );
			} else {
				for ( IArtifactDescriptor descriptor : descriptors ) {					
					// Each descriptor is copied so repository properties can be set on it; the
					// cast below requires that the descriptor's repository be a simple artifact
					// repository.
					SimpleArtifactDescriptor simpleDescriptor = new SimpleArtifactDescriptor( 
							descriptor );
					// artifact.reference records where the source repository keeps the artifact,
					// so the new site's descriptors point at those locations.
					simpleDescriptor.setRepositoryProperty( 
							"artifact.reference", 
							URIUtil.toUnencodedString( ( (SimpleArtifactRepository) descriptor.getRepository() ).getLocation( descriptor ) ) );
					simpleDescriptor.setRepositoryProperty( "publishPackFilesAsSiblings", "false" );
					resolvedArtifacts.add( simpleDescriptor );
				}
			}
		}
		
		// Any missing key stops the method before anything is written, so no site is produced with
		// a partial artifact set; the message lists every missing key.
		if ( !missingArtifactKeys.isEmpty() ) {
			resolution.getErrors().add(
					new Status(
							IStatus.ERROR,
							"com.privavik.pulse.common.delivery.installer",
							"Unable to find artifact keys for [" + resolution.getDeliveryPackage().getBranding().getTitle() + "]; missing: " + missingArtifactKeys ) );
			return;
		}
		
		try {
			// Both repositories are created at the same site location with compression on, so
			// their files sit side by side.
			URI siteLocation = new File( targetDirectory, "site" ).toURI();
			
			Map<String,String> options = new HashMap<String, String>();
			options.put( "publishPackFilesAsSiblings", "false" );
			options.put( "p2.compressed", "true" );
			IArtifactRepository artifactRepository = 
				P2Provider.service( IArtifactRepositoryManager.class ).createRepository( 
						siteLocation, 
						"Site for " + resolution.getDeliveryPackage().getBranding().getTitle(), 
						"org.eclipse.equinox.p2.artifact.repository.simpleRepository", 
						options );
			// Only descriptors are added here; this method copies no artifact files.
			artifactRepository.addDescriptors( 
					(IArtifactDescriptor[]) resolvedArtifacts.toArray( 
							new IArtifactDescriptor[ resolvedArtifacts.size() ] ) );
			
			Map<String,String> metadataoptions = new HashMap<String, String>();
			metadataoptions.put( "p2.compressed", "true" );
			IMetadataRepository metadataRepository =
				P2Provider.service( IMetadataRepositoryManager.class ).createRepository( 
						siteLocation,
						"Site for " + resolution.getDeliveryPackage().getBranding().getTitle(),
						"org.eclipse.equinox.p2.metadata.repository.simpleRepository",
						metadataoptions );
			// The site receives the rewritten units from scanForSetVM, not the originals.
			metadataRepository.addInstallableUnits( scanForSetVM( allIUs ) );
			
			// The index tells p2 to load only content.xml and artifacts.xml; the trailing ! stops
			// it from probing other file names.
			File compositeFile = new File( targetDirectory, "site/p2.index" );
			SortedProperties compositeProperties = new SortedProperties();
			compositeProperties.setProperty( "version", "1" );
			compositeProperties.setProperty(
					"metadata.repository.factory.order", "content.xml,!" );
			compositeProperties.setProperty(
					"artifact.repository.factory.order", "artifacts.xml,!" );			
			compositeProperties.save( compositeFile, null );
		} catch ( Exception e ) {
			resolution.getErrors().add(
					new Status(
							IStatus.ERROR,
							"com.privavik.pulse.common.delivery.installer",
							"Unable to save off sites for the metadata and artifact repositories for [" + resolution.getDeliveryPackage().getBranding().getTitle() + "]", e ) );
		}
	}
	
	/**
	 * Returns a new set in which each unit whose touchpoints both configure setVM and unconfigure
	 * clearVM is rebuilt without those instructions; every other unit is returned as it is. The
	 * two markers may come from different touchpoint data entries of the same unit.
	 */
	private Collection<IInstallableUnit> scanForSetVM( Set<IInstallableUnit> allIUs) {
		
		Set<IInstallableUnit> retval = new HashSet<IInstallableUnit>();
		
		for (IInstallableUnit unit : allIUs) {

			ITouchpointType type = unit.getTouchpointType();
			// Because && binds tighter than ||, units whose touchpoint id is null, or is neither
			// null nor the OSGi touchpoint, are kept unchanged; units with no touchpoint type go
			// on to the checks below.
			if (type != null) {
				String id = type.getId();
				// only native/OSGi touchpoints are inspected for VM instructions
				if (id == null || !"null".equals(id) && !"org.eclipse.equinox.p2.osgi".equals(id)) {
					retval.add(unit);
					continue;
				}
			}
			
			// Without touchpoint data there are no instructions to strip.
			if (unit.getTouchpointData() == null || unit.getTouchpointData().isEmpty()) {
				retval.add(unit);
				continue;
			}
			
			boolean hasSetVM = false;
			boolean hasClearVM = false;
			for (ITouchpointData data : unit.getTouchpointData()) {
				Map instructions = data.getInstructions();			
				ITouchpointInstruction configure = (ITouchpointInstruction) instructions.get("configure");
				ITouchpointInstruction unconfigure = (ITouchpointInstruction) instructions.get("unconfigure");
				
				// contains is a substring test, so any configure body mentioning setVM anywhere
				// counts.
				if (configure != null && configure.getBody().contains("setVM")) {
					hasSetVM = true;
				}
				if (unconfigure != null && unconfigure.getBody().contains("clearVM")) {
					hasClearVM = true;
				}
				
			}
			
			// Both markers must be present; a unit that only sets or only clears the VM is kept
			// unchanged.
			if (!hasSetVM || !hasClearVM) {
				retval.add(unit);
				continue;
			}
			
			//create the replacement IU
			InstallableUnitDescription description = new InstallableUnitDescription();
			
			//add the simple information
			description.addProvidedCapabilities(unit.getProvidedCapabilities());
			// The rebuilt unit copies identity, version, dependencies, artifacts, licenses,
			// properties and update descriptor so it can stand in for the original under the same
			// id and version.
			description.addRequirements(unit.getRequirements());
			
			Collection<IArtifactKey> artifacts = unit.getArtifacts();
			if (artifacts != null) {
				description.setArtifacts(artifacts.toArray(new IArtifactKey[artifacts.size()]));
				
			}
			
			description.setCopyright(unit.getCopyright());
			description.setFilter(unit.getFilter());
			description.setId(unit.getId());
			
			Collection<ILicense> licenses = unit.getLicenses();
			if (licenses != null) {
				description.setLicenses(licenses.toArray(new ILicense[licenses.size()]));				
				
			}
			
			Collection<IRequirement> metaRequirements = unit.getMetaRequirements();
			if (metaRequirements != null) {
				description.setMetaRequirements(metaRequirements.toArray(new IRequirement[metaRequirements.size()]));				
				
			}
			
			for (Entry<String,String> entry : unit.getProperties().entrySet()) {
				description.setProperty(entry.getKey(), entry.getValue());
			}
			
			description.setSingleton(unit.isSingleton());
			
			description.setTouchpointType(unit.getTouchpointType());
			
			description.setUpdateDescriptor(unit.getUpdateDescriptor());
			
			description.setVersion(unit.getVersion());
			
			//now add the touchpoints stripping out the setVM and clearVM calls
			
			for (ITouchpointData data : unit.getTouchpointData()) {
				// Fresh buffers per data entry, so each touchpoint data entry is rebuilt on its
				// own.
				StringBuffer configureInstructionsWithoutSetVM = new StringBuffer();
				StringBuffer unconfigureInstructionsWithoutClearVM = new StringBuffer();
				
				Map instructions = data.getInstructions();			
				ITouchpointInstruction configure = (ITouchpointInstruction) instructions.get("configure");
				ITouchpointInstruction unconfigure = (ITouchpointInstruction) instructions.get("unconfigure");
				
				if (configure != null) {
					addAllBut(configureInstructionsWithoutSetVM, configure.getBody(), "setVM");
				}
				if (unconfigure != null) {
					addAllBut(unconfigureInstructionsWithoutClearVM, unconfigure.getBody(), "clearVM");
				}
				
				Map touchpointData = new HashMap();
				for (Iterator iterator = instructions.entrySet().iterator(); iterator.hasNext();) {
					Entry entry = (Entry) iterator.next();
					
					// configure and unconfigure are replaced by their filtered forms below; every
					// other instruction is carried over as its body text.
					if ("configure".equals(entry.getKey()) || "unconfigure".equals(entry.getKey())) {
						continue;
					}
					
					touchpointData.put(entry.getKey(), ((ITouchpointInstruction) entry.getValue()).getBody());					
				}
				
				// An instruction left empty after filtering is omitted; a configure body holding
				// only setVM(...) disappears entirely.
				if (configureInstructionsWithoutSetVM.length() > 0) {
					touchpointData.put("configure", configureInstructionsWithoutSetVM.toString());
				}
				
				if (unconfigureInstructionsWithoutClearVM.length() > 0) {
					touchpointData.put("unconfigure", unconfigureInstructionsWithoutClearVM.toString());
				}

				// An entry with nothing left is dropped rather than added as empty touchpoint
				// data.
				if (!touchpointData.isEmpty()) {
					description.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
				}
			}
			
			retval.add(MetadataFactory.createInstallableUnit(description));
			
		}
		
		return retval;
	}

	/**
	 * Splits body on ';', trims each instruction, and appends those not starting with exclusion to
	 * buffer, joined by ';'. For example "setVM(path:x); chmod(a)" with exclusion setVM appends
	 * "chmod(a)". The test is a prefix match on the trimmed text, and a separator is written only
	 * when buffer is already non-empty.
	 */
	private void addAllBut(StringBuffer buffer, String body, String exclusion) {
		String instructions[] = body.split(";");
		for (int i=0; i < instructions.length; i++) {
			String instruction = instructions[i].trim();
			if (!instruction.startsWith(exclusion)) {
				if (buffer.length() > 0) {
					buffer.append(';');				
				}
				buffer.append(instruction);
			}
		}
		
	}

	/**
	 * Builds the category unit on_demand_setup at the given version, requiring iuToReference at
	 * exactly its own version (non-optional, multiple, greedy). The caller passes the referenced
	 * unit's own version, so category and aggregator share one version.
	 */
	private IInstallableUnit createCategory( IInstallableUnit iuToReference, Version version) {
		InstallableUnitDescription categoryIu = new InstallableUnitDescription();
		String categoryId = "on_demand_setup";
		categoryIu.setId( categoryId );
		categoryIu.setVersion( version );
		
		categoryIu.setProperty( org.eclipse.equinox.p2.metadata.IInstallableUnit.PROP_NAME, "SDC OnDemand" );
		categoryIu.setProperty( QueryUtil.PROP_TYPE_CATEGORY, Boolean.TRUE.toString());
		
		categoryIu.setTouchpointType(
				MetadataFactory.createTouchpointType(
						"org.eclipse.equinox.p2.osgi", 
						Version.parseVersion("1.0" ) ) );
		categoryIu.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability( 
						IInstallableUnit.NAMESPACE_IU_ID, 
						categoryId, 
						version ) } );
		
		Set requirements = new HashSet();
		requirements.add( MetadataFactory.createRequirement(
				IInstallableUnit.NAMESPACE_IU_ID, 
				iuToReference.getId(), 
				new VersionRange(
						iuToReference.getVersion(),
						true,
						iuToReference.getVersion(),
						true ),
				null,
				false,
				true,
				true ) );		
		
		categoryIu.setRequirements( (IRequirement[]) requirements.toArray( new IRequirement[ requirements.size() ] ) );
		
		return MetadataFactory.createInstallableUnit( categoryIu );
	}

	protected void setWorkspaceConfiguration(SortedSet<DeliveryPackageProperty> mergedProperties, 
			List<PatchableIU> patchableIUs, StringBuffer preChainConfigure, StringBuffer preChainUnconfigure,
			SoftwarePackVersion version) {
		//do nothing for on demand installers
	}
	
	/**
	 * Appends platform-related requirements to allRequirements, based on the package version after
	 * processOsgiVersion has mapped it.
	 */
	private void addEclipsePlatformRequirements(Version packageVersion, Collection<IRequirement> allRequirements) {
		org.osgi.framework.Version minimumVersion = new org.osgi.framework.Version( packageVersion.toString() );
		minimumVersion = processOsgiVersion(minimumVersion);
		
		// Versions with major 4 or higher also require the ondemand e42 runtime UI unit, at any
		// version.
		if ( minimumVersion.getMajor() >= 4 ) {
			allRequirements.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", "com.privavik.pulse.client.delivery.package.runtime.ui.ondemand.e42", VersionRange.emptyRange, null, false, false));
		}
		
		/*
		 * If the delivery package has a security and/or marketplace policy and the
		 * minimum version of Eclipse is less than Kepler then the MPC client must be included
		 * so we add it as a requirement.
		 */
		Version endVersion = Version.createOSGi(
				minimumVersion.getMajor(),
				minimumVersion.getMinor(),
				minimumVersion.getMicro() + 1 );
		Version startVersion = Version.createOSGi(
				minimumVersion.getMajor(),
				minimumVersion.getMinor(),
				minimumVersion.getMicro() );
		// For 4.3.0 the range is [4.3.0, 4.3.1), so any qualified 4.3.0 build matches but 4.3.1
		// does not. For 4.4.1, mapped to 4.4.0 above, the range is [4.4.0, 4.4.1).
		allRequirements.add(
				MetadataFactory.createRequirement(
						"org.eclipse.equinox.p2.iu",
						"org.eclipse.platform.feature.group",
						new VersionRange(startVersion, true, endVersion, false), null, false, false ) );
		
		// Below 4.3.0, and only when the package needs the client, the three mpc units are
		// required with range [0, 1.2.0). They are non-greedy, so they do not pull units into an
		// install plan themselves, although the slicer's everything-greedy setting still gathers
		// them into the site.
		if ( resolutionRequiresMPCClient() && minimumVersion.compareTo( new org.osgi.framework.Version( "4.3.0" ) ) < 0 ) {
			VersionRange range = new VersionRange( Version.emptyVersion, true, Version.create( "1.2.0" ), false );
			
			allRequirements.add( MetadataFactory.createRequirement( "org.eclipse.equinox.p2.iu", "org.eclipse.epp.mpc.core", range, null, false, false, false ) );
			allRequirements.add( MetadataFactory.createRequirement( "org.eclipse.equinox.p2.iu", "org.eclipse.epp.mpc.help.ui", range, null, false, false, false ) );
			allRequirements.add( MetadataFactory.createRequirement( "org.eclipse.equinox.p2.iu", "org.eclipse.epp.mpc.ui", range, null, false, false, false ) );
		}		
	}
	
	/*
	 * Maps the service releases 4.4.1, 4.2.2 and 3.8.2 to the preceding
	 * micro version; any other version is returned unchanged.
	 */
	private org.osgi.framework.Version processOsgiVersion( org.osgi.framework.Version version ) {		
		// equals compares major, minor, micro and qualifier, so a qualified 4.4.1 version is not
		// mapped.
		if( org.osgi.framework.Version.parseVersion( "4.4.1" ).equals( version ) ) {
			return org.osgi.framework.Version.parseVersion( "4.4.0" );
		} else if ( org.osgi.framework.Version.parseVersion( "4.2.2" ).equals( version ) ) {
			return org.osgi.framework.Version.parseVersion( "4.2.1" );
		} else if ( org.osgi.framework.Version.parseVersion( "3.8.2" ).equals( version ) ) {
			return org.osgi.framework.Version.parseVersion( "3.8.1" );
		}
		
		return version;
	}
	
	/**
	 * The marketplace check comes first, so the policy lookup runs only when there is no
	 * marketplace or it is disabled; the saved policy is fetched by id through the dependency
	 * provider, and a null result counts as false.
	 */
	private boolean resolutionRequiresMPCClient() {
		DeliveryPackageMarketplace marketplace = resolution.getDeliveryPackage().getMarketplace();
		if ( marketplace != null && ( !marketplace.hasDisabled() ) ) {
			return true;
		}
		
		IDValue securityPolicyId = resolution.getDeliveryPackage().getPolicies().getSecurityPolicy();
		SecurityPolicy savedSecurityPolicy = resolution.getPackageDependencyProvider().getSecurityPolicy( securityPolicyId.getId() );
		if ( savedSecurityPolicy != null && savedSecurityPolicy.hasFromNonSecure() ) {
			return true;
		}
		
		return false;
	}
}
