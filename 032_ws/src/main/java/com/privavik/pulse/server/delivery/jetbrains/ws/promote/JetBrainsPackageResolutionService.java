/*
 * Resolves a delivery package's requirement versions into p2 provisioning plans for each supported
 * architecture, and publishes p2 update sites for the result. resolveRequirements is the entry
 * point. It first builds a patch site through buildPatchUpdateSite and contributeToPatchSite, then
 * adds that site's online URI to each requirement version. Next, for each version and
 * architecture, it registers a temporary profile, feeds the matched units to the planner and turns
 * a successful plan into a package IU through prepareResolution. Failures are not thrown; they are
 * added as statuses to the shared PackageResolution, which also receives the sorted resolutions
 * before the main site repositories are created.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponent;
import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.DependencyGraphNode;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.ISoftwareDescription;
import com.privavik.pulse.common.delivery.installer.resolve.IStopOnFirstResolutionCallback;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution.PackageResolutionVersionArchitecture;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionVersion;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.installer.resolve.RequirementQuery;
import com.privavik.pulse.common.delivery.installer.resolve.TempProfileProvisioningException;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Filter;

/**
 * Use the three-argument constructor before calling resolveRequirements. The no-argument
 * constructor leaves resolution, targetDirectory and mirrorProvider null, and resolveRequirements
 * dereferences resolution in its first statement.
 */
public class JetBrainsPackageResolutionService implements IBuildContributor {

	/**
	 * Acts as both input and output of a run. It supplies the package, requirement versions,
	 * platform filters and dependency provider, and it collects every error status and the
	 * computed resolutions.
	 */
	private PackageResolution resolution;
	/**
	 * Root directory for both sites: the patch site goes under "patchsite" and the main site under
	 * "site", and each gets its own p2.index file.
	 */
	private File targetDirectory;
	/**
	 * Number of tries to register a temporary profile. Between tries the code sleeps 500 ms and
	 * generates a fresh profile name.
	 */
	private static final int MAX_PROFILE_REGISTRATION_ATTEMPTS = 3;
    /**
     * Filled lazily by getEnvironmentInfo. Because the field is static, every instance shares the
     * cached value.
     */
    protected static EnvironmentInfo info;
    /**
     * Used only when the admin bundle is absent, to build the site's online URI from the mirror's
     * package URI.
     */
    private IMirrorURIProvider mirrorProvider;
    /**
     * When set, resolveRequirements hands the first provisioning plan to this callback and returns
     * without building resolutions or sites.
     */
    private IStopOnFirstResolutionCallback stopOnFirst;
	/**
	 * Orders requirements by their string form, so the TreeSets in hasMisconfiguredIUs treat two
	 * requirements with identical text as one element.
	 */
	private static final Comparator<IRequirement> REQS_COMPARATOR = new RequirementsComparator();

	public JetBrainsPackageResolutionService() {
		super();
	}

	/**
	 * resolution and targetDirectory must be non-null for resolveRequirements. mirrorProvider is
	 * dereferenced only when the admin bundle is not installed.
	 */
	public JetBrainsPackageResolutionService(PackageResolution resolution, File targetDirectory, IMirrorURIProvider mirrorProvider) {
		super();
		this.resolution = resolution;
		this.targetDirectory = targetDirectory;
		this.mirrorProvider = mirrorProvider;
	}

    public void setStopOnFirst( IStopOnFirstResolutionCallback stopOnFirst ){
        this.stopOnFirst = stopOnFirst;
    }

    /**
     * True when setStopOnFirst received a non-null callback, which makes resolveRequirements stop
     * after the first plan it computes.
     */
    public boolean isStopOnFirst(){
        if( stopOnFirst != null ){
            return true;
        }
        return false;
    }
	/**
	 * Never throws for resolution problems. Each failure adds a status to resolution.getErrors()
	 * and then either skips one version/architecture pair or ends the whole run, depending on
	 * where it happens.
	 */
	public void resolveRequirements(IProgressMonitor monitor) {
		// Total work is (requirement versions, or 1 if there are none) × (architecture enum values
		// − 1) × 5, plus 35 for the patch site. For example, two versions and six enum values give
		// 2 × 5 × 5 + 35 = 85 ticks.
		SubMonitor subMonitor = SubMonitor.convert(
				monitor,
				"Resolving requirements for "
						+ resolution.getDeliveryPackage().getBranding()
								.getTitle(),
				(resolution.getRequirements() == null ? 1 : resolution
						.getRequirements().size())
						* (TargetPackageArchitectures.values().length - 1) * 5
						+ 35);

		// Only these architectures are resolved and published. The helper derives them from the
		// resolution.
		Set<TargetPackageArchitectures> supportedArchitectures = JetbrainsResolutionHelper.getSupportedArchitectures(resolution);

		// Local location of the main site. It is the build-time half of the URI added to each
		// requirement version, and the place where the final repositories are created.
		URI targetURI = new File(targetDirectory, "site").toURI();
		try {
			// Runs before any resolution, so the patch site exists first. Its 35-tick child
			// matches the constant added to the total work.
			buildPatchUpdateSite( supportedArchitectures, subMonitor.newChild(35));
			URI onlineUri = null;
			if( Platform.getBundle("com.privavik.pulse.tools.delivery.admin") != null ){
				//if running inside pulse admin use processed site from pulse build
				onlineUri = targetURI;	
			}
			else {
				//otherwise use the mirror's package URI to form the site location
				String base = mirrorProvider.getPackageUri()+ "/{0}_v" + resolution.getDeliveryPackage().getContentProvider().getVCVersion() +"/site/";
		        // {0} is replaced by the package id. For example, package id p with VC version 3
		        // gives <packageUri>/p_v3/site/.
		        onlineUri = URIUtil.fromString(MessageFormat.format(base, resolution.getDeliveryPackage().getId()));
			}
			
			// Adds the site to each requirement version at most once. A version already holding an
			// entry whose online URI equals onlineUri keeps it unchanged, so repeated runs do not
			// pile up identical entries.
			for (PackageRequirementsVersion version : resolution.getRequirements()) {
				boolean found = false;
				for( RepositoryURI uri : version.getURIs() ) {
					if( uri.getUriForOnlineInstallsAndUpgrades().equals(onlineUri) ) {
						found = true;
					}
				}
				if( !found ) {
					version.addURI(new RepositoryURI( onlineUri, targetURI, RepositoryURI.RepositoryMode.METADATA_AND_ARTIFACT ));
				}
			}

		} catch( Exception e ) {
			// A failure while building the patch site or the URIs ends the run before any
			// resolution, so resolutions stay unset.
			resolution.getErrors().add(
					new Status(
							IStatus.ERROR,
							"com.privavik.pulse.server.delivery.jetbrains.ws",
							"Unable to save off sites for the metadata and artifact repositories for ["
									+ resolution.getDeliveryPackage().getBranding()
											.getTitle() + "]", e));
			return;
		}

		// Holds one entry per requirement version. Each entry carries only the architecture
		// results whose plans succeeded.
		SortedSet<PackageResolutionVersion> resolutionVersions = new TreeSet<PackageResolutionVersion>();
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IPlanner planner = P2Provider.service(IPlanner.class);
		// Prefix of every package IU id. prepareResolution appends the OS, giving
		// package.<id>.<os>.
		String packageIUIDBase = "package." + resolution.getDeliveryPackage().getId();

		// Computed once, so every version and architecture in this run shares the same timestamped
		// qualifier.
		String versionQualifier = calculateVersionQualifier();

		for (PackageRequirementsVersion versionRequirement : resolution
				.getRequirements()) {
			SortedSet<PackageResolutionVersionArchitecture> architectureResolutions = new TreeSet<PackageResolutionVersionArchitecture>();

			for (TargetPackageArchitectures arch : supportedArchitectures) {
				try {
					try {
						// Names combine the current time with a random int, so each attempt gets
						// its own registry entry and install folder under java.io.tmpdir.
						Random random = new Random(System.currentTimeMillis());
						String profileName = "temp-profile-" + System.currentTimeMillis() + "-"
								+ random.nextInt();
						Map<String, String> tempProperties = new HashMap<String, String>();
						String tempFolder = new File(System.getProperty("java.io.tmpdir"), profileName).getAbsolutePath();
						tempProperties.put(IProfile.PROP_INSTALL_FOLDER, tempFolder);
						// The environment string makes the planner evaluate IU filters for this
						// OS, architecture and windowing system, e.g.
						// osgi.os=linux,osgi.arch=x86_64,osgi.ws=gtk.
						tempProperties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=" + arch.getOS() + ",osgi.arch=" + arch.getArch() + ",osgi.ws=" + arch.getWS());
						tempProperties.put(IProfile.PROP_NL, getDefaultNL());
						tempProperties.put(IProfile.PROP_INSTALL_FEATURES, "true");
						tempProperties.put(IProfile.PROP_CACHE, tempFolder);
						tempProperties.put(IProfile.PROP_NAME, profileName);
						tempProperties.put(IProfile.PROP_ROAMING, "false");

						// Synthetic unit carrying the same platform properties. The requirement
						// filters and RequirementQuery below are matched against it.
						IInstallableUnit contextIU = contextIU(arch.getWS(),
								arch.getOS(), arch.getArch());

						IProfile tempProfile = null;
						// Makes up to three tries. An exception from addProfile is logged and
						// treated like a null result. After a failed try the name, install folder
						// and cache are all regenerated, so the next try does not reuse the
						// rejected name.
						for (int count = 0; count < MAX_PROFILE_REGISTRATION_ATTEMPTS; count++) {
							try {
								//add the profile to the registry
								tempProfile = registry.addProfile(profileName, tempProperties);
							} catch (Exception e) {
								DeliveryLog.io().log(Level.WARNING, "Can not add temporary profile to the registry", e);
							}
							if (tempProfile != null) {
								break;
							}
							try {
								Thread.sleep(500L); //wait half second after an error
							} catch (InterruptedException e) {
								DeliveryLog.io().log(Level.WARNING, "Error while waiting to retry and add the temporary profile to the registry", e);
							}
							profileName = "temp-profile-" + System.currentTimeMillis() + "-" + random.nextInt();
							tempFolder = new File(System.getProperty("java.io.tmpdir"), profileName ).getAbsolutePath();
							tempProperties.put(IProfile.PROP_INSTALL_FOLDER, tempFolder);
							tempProperties.put(IProfile.PROP_CACHE, tempFolder);
							tempProperties.put(IProfile.PROP_NAME, profileName);
						}		
						// Caught by the Throwable handler below and recorded as an error for this
						// version and architecture; the loop then moves on to the next
						// architecture.
						if (tempProfile == null) {
							throw new TempProfileProvisioningException( profileName );
						}

						try {
							IProfileChangeRequest changes = planner.createChangeRequest(tempProfile);

							ProvisioningContext provisioningContext = new ProvisioningContext(P2Provider.getAgent());
							// Only repositories marked as metadata contribute, and they use their
							// build-time URI rather than the online one. The set removes
							// duplicates.
							Set<URI> metadataRepositories = new HashSet<URI>();
							for (RepositoryURI r : versionRequirement.getURIs()) {
								if( r.isMetadata() ) {
									metadataRepositories.add(r.getUriForResolutionAndBuild());
								}
							}
							provisioningContext.setMetadataRepositories(metadataRepositories.toArray(new URI[metadataRepositories.size()]));

							// Loads every unit from those repositories once. Each requirement
							// below is matched against this in-memory result rather than queried
							// remotely.
							IQueryResult<IInstallableUnit> metadata = provisioningContext.getMetadata(subMonitor.newChild(1))
									.query(QueryUtil.ALL_UNITS, subMonitor.newChild(1));

							// A duplicate id+version with conflicting exact requirements returns
							// from resolveRequirements entirely. The finally below still removes
							// the profile, but no later pairs are processed, no resolutions are
							// stored and no main site is written.
							if( hasMisconfiguredIUs(metadata) ) {
								return;
							}
							
							for (IRequirement required : versionRequirement
									.getRequirements().getRequirementsForResolution()) {
								// A requirement whose platform filter excludes this OS and
								// architecture is skipped before its own p2 filter is checked.
								Map<IRequirement,Filter> platformFilters = resolution.getRequirementsPlatformFilters();								
								if( platformFilters!=null && platformFilters.containsKey(required) ) {
									Filter platformFilter = platformFilters.get(required);									
									if( !MyEclipsePackVersionUtil.isAvailableForTargetPlatform(platformFilter, arch.getOS(), arch.getArch()))	continue;
								}
								
								//skip over requirements that don't apply to the selected platform
								if (required.getFilter() != null
										&& !required.getFilter().isMatch(contextIU)) {
									continue;
								}
								
								// There are three outcomes. No match adds the raw requirement, so
								// the planner reports it. Exactly one match pins that unit.
								// Several matches pin the unit chosen by matchSpecificVersion, or
								// fall back to the raw requirement when it chooses none.
								IQueryResult<IInstallableUnit> matchingIUs = metadata.query(
										new RequirementQuery(required, contextIU),
										new NullProgressMonitor());
								
								if (matchingIUs.isEmpty()) {
									//attach requirement
									changes.addExtraRequirements(Collections
											.singleton(required));
								} else {
									Set<IInstallableUnit> units = matchingIUs.toSet();								
									if (units.size()==1){
										// install an exact version
										IInstallableUnit unit = units.iterator().next();	
										changes.add(unit);
									} else {	
										IInstallableUnit unit = matchSpecificVersion(units);
										if( unit!=null ) {
											changes.add(unit);
										}else {
											//attach requirement
											changes.addExtraRequirements(Collections
													.singleton(required));
										}
										
									}									
								}
							}							
							// The planner works from these changes and the same provisioning
							// context, so it sees only the listed metadata repositories.
							IProvisioningPlan plan = planner
									.getProvisioningPlan(changes, provisioningContext, subMonitor.newChild(3));

							// Runs for the first pair reached, whether or not that plan succeeded,
							// and leaves the whole method. The finally still removes the profile.
							if(stopOnFirst!=null ){
								stopOnFirst.resolvedFirst(plan);
								return;
							}
							
							if (plan.getStatus().isOK()) {
								SortedSet<BundledDeliveryPackageVersionSoftware> softwares = new TreeSet<BundledDeliveryPackageVersionSoftware>();

								// Each descriptor picks its software from the plan's additions.
								// Descriptors that return null are dropped.
								for (ISoftwareDescription d : versionRequirement
										.getSoftwareDescriptors()) {
									BundledDeliveryPackageVersionSoftware s = d
											.resolveSoftware(plan.getAdditions());
									if (s != null) {
										softwares.add(s);
									}
								}

								Set<IInstallableUnit> additions = plan
										.getAdditions().query(QueryUtil.ALL_UNITS,
												new NullProgressMonitor())
										.toSet();

								SoftwarePackVersion version = versionRequirement
										.getVersion();
								// The package version takes major, minor and micro from the pack
								// version plus the run's qualifier. For example, pack 2.1.0 with
								// qualifier c0000012t… gives 2.1.0.c0000012t….
								Version resolutionVersion = Version
										.createOSGi(version.getVersion()
												.getMajor(), version.getVersion()
												.getMinor(), version.getVersion()
												.getMicro(), versionQualifier);
								
								List<DependencyGraphNode> nodes = DependencyGraphNode.calculateDependencyGraph(additions);
								Map<IInstallableUnit, List<IRequirementChange>> unitRequirementChanges = new HashMap<IInstallableUnit, List<IRequirementChange>>();
								
								
								// Every added unit is treated as exact, so prepareResolution pins
								// each generated requirement to that unit's own version. The same
								// additions serve both as source units and as the mapped units
								// that become requirements.
								HashSet<IInstallableUnit> exactIUs = new HashSet<IInstallableUnit>( additions );
																
								PackageResolutionVersionArchitecture archResolution = prepareResolution(packageIUIDBase, versionQualifier,
										resolutionVersion, arch, versionRequirement,
										additions, new HashSet<IInstallableUnit>(additions), softwares,
										null, exactIUs, nodes, unitRequirementChanges);

								architectureResolutions.add(archResolution);
							} else {
								// A failed plan is recorded with the planner's status nested
								// inside it, and no entry is added for this architecture.
								resolution.getErrors().add(
										new MultiStatus(
												"com.privavik.pulse.server.delivery.jetbrains.ws",
												0,
												new IStatus[] { plan.getStatus() },
												"Unable to resolve ["
														+ resolution
																.getDeliveryPackage()
																.getBranding().getTitle()
														+ "] for [" + arch + "]"
														+ "; requirements can not be satistifed",
												null));
							}

						} finally {
							// Uses the latest profileName, which after retries is the name that
							// was actually registered.
							registry.removeProfile(profileName);
						}
					} catch (Throwable e) {
						resolution.getErrors().add(
								new Status(
										IStatus.ERROR,
										"com.privavik.pulse.server.delivery.jetbrains.ws",
										"Unable to resolve requirements for ["
												+ resolution.getDeliveryPackage().getBranding()
														.getTitle()
												+ "]; unexpected failure for version "
												+ versionRequirement + " targetting " + arch
												+ ": " + e, e));
					}

					// One tick per version/architecture pair, counted after a success or after a
					// recorded failure.
					subMonitor.worked(1);
				} catch (Throwable e) {
					// Catches anything that escapes the inner handler, so one failing pair never
					// stops the remaining architectures.
					resolution.getErrors().add(
							new Status(
									IStatus.ERROR,
									"com.privavik.pulse.server.delivery.jetbrains.ws",
									"Unable to resolve requirements for ["
											+ resolution.getDeliveryPackage().getBranding()
													.getTitle()
											+ "]; unexpected failure for version "
											+ versionRequirement + " targetting " + arch
											+ ": " + e, e));
				}
			}

			// Added even when architectureResolutions is empty, so every requirement version
			// appears in the stored result.
			resolutionVersions.add(new PackageResolutionVersion(versionRequirement
					.getVersion(), architectureResolutions));
		}

		// Resolutions are stored before the site is written, so they remain even if the repository
		// step below fails.
		resolution.setResolutions(resolutionVersions);

		try {
			// Compressed simple repositories without sibling pack files, the same settings the
			// patch site uses.
			Map<String, String> artifactRepositoryProperties = new HashMap<String, String>();
			artifactRepositoryProperties.put(
					"publishPackFilesAsSiblings",
					"false");
			artifactRepositoryProperties.put(
					"p2.compressed", "true");
			IArtifactRepository artifactRepository = P2Provider
					.service(IArtifactRepositoryManager.class)
					.createRepository(
							targetURI,
							"Site for "
									+ resolution.getDeliveryPackage().getBranding()
											.getTitle(),
							"org.eclipse.equinox.p2.artifact.repository.simpleRepository",
							artifactRepositoryProperties);

			Map<String, String> metadataRepositoryProperties = new HashMap<String, String>();
			metadataRepositoryProperties.put(
					"p2.compressed", "true");
			IMetadataRepository metadataRepository = P2Provider
					.service(IMetadataRepositoryManager.class)
					.createRepository(
							targetURI,
							"Site for "
									+ resolution.getDeliveryPackage().getBranding()
											.getTitle(),
							"org.eclipse.equinox.p2.metadata.repository.simpleRepository",
							metadataRepositoryProperties);

			// The index names the simple repository files followed by "!", so p2 clients read
			// those files directly without probing other formats.
			File p2Index = new File(targetDirectory, "site/p2.index");
			SortedProperties properties = new SortedProperties();
			properties.setProperty("version", "1");
			properties.setProperty("metadata.repository.factory.order",
					"content.xml,!");
			properties.setProperty("artifact.repository.factory.order",
					"artifacts.xml,!");
			properties.save(p2Index, null);

			// Hook called with the new repositories. In this class its body adds nothing.
			contributeToOnlineSite(resolution, metadataRepository,
					artifactRepository);
		} catch (Exception e) {
			// Repository failures are recorded but do not undo the resolutions already stored.
			resolution.getErrors().add(
					new Status(
							IStatus.ERROR,
							"com.privavik.pulse.server.delivery.jetbrains.ws",
							"Unable to save off sites for the metadata and artifact repositories for ["
									+ resolution.getDeliveryPackage().getBranding()
											.getTitle() + "]", e));
		}
	}

	/**
	 * Creates repositories under targetDirectory/patchsite and fills their metadata through
	 * contributeToPatchSite. Exceptions propagate to resolveRequirements, which records them and
	 * ends the run.
	 */
	protected void buildPatchUpdateSite(Set<TargetPackageArchitectures> supportedArchitectures,
			IProgressMonitor monitor) throws ProvisionException, IOException,
			Exception {

		File updateSite = new File(targetDirectory, "patchsite");
		// Creates the folder, including any missing parents, before its URI is taken.
		updateSite.mkdirs();
		URI targetURI = updateSite.toURI();

		Map<String, String> artifactRepositoryProperties = new HashMap<String, String>();
		artifactRepositoryProperties.put(
				"publishPackFilesAsSiblings",
				"false");
		artifactRepositoryProperties.put(
				"p2.compressed", "true");
		IArtifactRepository artifactRepository = P2Provider
				.service(IArtifactRepositoryManager.class)
				.createRepository(
						targetURI,
						"Site for "
								+ resolution.getDeliveryPackage().getBranding()
										.getTitle(),
						"org.eclipse.equinox.p2.artifact.repository.simpleRepository",
						artifactRepositoryProperties);

		Map<String, String> metadataRepositoryProperties = new HashMap<String, String>();
		metadataRepositoryProperties.put(
				"p2.compressed", "true");
		IMetadataRepository metadataRepository = P2Provider
				.service(IMetadataRepositoryManager.class)
				.createRepository(
						targetURI,
						"Site for "
								+ resolution.getDeliveryPackage().getBranding()
										.getTitle(),
						"org.eclipse.equinox.p2.metadata.repository.simpleRepository",
						metadataRepositoryProperties);

		File p2Index = new File(targetDirectory, "patchsite/p2.index");
		SortedProperties properties = new SortedProperties();
		properties.setProperty("version", "1");
		properties.setProperty("metadata.repository.factory.order",
				"content.xml,!");
		properties.setProperty("artifact.repository.factory.order",
				"artifacts.xml,!");
		properties.save(p2Index, null);
		// Two of the caller's 35 ticks. contributeToPatchSite then reports further work on the
		// same monitor.
		monitor.worked(2);
		
		contributeToPatchSite(resolution, supportedArchitectures, metadataRepository,
				artifactRepository, monitor);
	}

	/**
	 * Returns true, after recording an error, when the loaded metadata holds two equal units whose
	 * requirements differ in an exact-version requirement. Setting either the system property or
	 * the package property to "true" disables the check.
	 */
	private boolean hasMisconfiguredIUs(IQueryResult<IInstallableUnit> metadata) {
		if ("true".equals(System.getProperty("sdc.skip.misconfigured.ius"))) {
			return false;
		}
		if ("true".equals(resolution.getDeliveryPackage().getProperty("skip.misconfigured.ius"))) {
			return false;
		}

		Map<IInstallableUnit, IInstallableUnit> unique = new HashMap<IInstallableUnit, IInstallableUnit>();
		SortedSet<String> misconfigureds = new TreeSet<String>();

		for (IInstallableUnit iu : metadata) {
			// The map keeps the first unit seen for each key. put returns that unit when a later
			// equal one arrives, which marks a duplicate.
			IInstallableUnit old = unique.put(iu, iu);
			if (old != null) {
				TreeSet<IRequirement> currentRequirements = new TreeSet<IRequirement>( REQS_COMPARATOR );
				if (iu.getRequirements() != null) {
					currentRequirements.addAll(iu.getRequirements());
				}

				TreeSet<IRequirement> oldRequirements = new TreeSet<IRequirement>( REQS_COMPARATOR );
				if (old.getRequirements() != null) {
					oldRequirements.addAll(old.getRequirements());
				}

				if (!currentRequirements.equals(oldRequirements)) {

					// check if exact versions are required
					TreeSet<IRequirement> differences = new TreeSet<IRequirement>( REQS_COMPARATOR );
					differences.addAll(currentRequirements);
					differences.addAll(oldRequirements);

					TreeSet<IRequirement> intersection = new TreeSet<IRequirement>( REQS_COMPARATOR );
					intersection.addAll(currentRequirements);
					intersection.retainAll(oldRequirements);

					differences.removeAll(intersection);

					boolean misConf = false;
					// Suppose one copy requires x [2.0.0,2.0.0] and the other requires x
					// [2.0.0,3.0.0). Both requirements land in the difference, and the first has
					// an equal minimum and maximum, so the unit is flagged.
					for (IRequirement difference : differences) {
						VersionRange range = ((IRequiredCapability) difference)
								.getRange();
						if (range != null
								&& range.getMaximum().equals(range.getMinimum())) {
							misConf = true;
						}
					}

					if (misConf) {
						DeliveryLog.io().log(
								Level.WARNING,
								iu.getId() + " " + iu.getVersion()
										+ " has differing requirements across sites: " + differences );
						// Stored as sorted id_version strings, so the error lists each problem
						// unit once and in a stable order.
						misconfigureds.add(iu.getId() + "_" + iu.getVersion());
					}
				}
			}
		}
		if (!misconfigureds.isEmpty()) {

			resolution.getErrors()
					.add(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws",
							"Software to be resolved has different definitions for the same ID + version pair; this breaks the deterministic nature of provisioning and resolution can not proceed.  Problematic IUs: "
									+ misconfigureds));
			return true;
		}
		return false;
	}

	/**
	 * Picks one of several units that share an id, using the package's included-IU list. A null
	 * result means no choice was made, and the caller then attaches the raw requirement.
	 */
	private IInstallableUnit matchSpecificVersion(Set<IInstallableUnit> units) {
		SortedSet<DeliveryPackageIncludeExposedIU> includedIUs = resolution.getDeliveryPackage().getIncludedIUs();
		// The id is read from whichever unit the set's iterator returns first.
		String id = units.iterator().next().getId();
		IInstallableUnit exactedVersion = matchSpecificVersion(id, units, includedIUs);
		if( exactedVersion!=null ) {
			return exactedVersion;
		}
		// With an empty set the overload returns null at its first check, so the result is null
		// whenever no included entry chose a unit.
		return matchSpecificVersion(id, units, new TreeSet<DeliveryPackageIncludeExposedIU>() );						
	}

	private IInstallableUnit matchSpecificVersion(String id, Set<IInstallableUnit> units, SortedSet<DeliveryPackageIncludeExposedIU> includedIUs) {
		// A null or empty list chooses nothing.
		if( includedIUs==null || includedIUs.isEmpty() ) {
			return null;
		}		
		Iterator<DeliveryPackageIncludeExposedIU> it = includedIUs.iterator();
		while( it.hasNext() ) {
			DeliveryPackageIncludeExposedIU iu = it.next();
			if( id.equals(iu.getId()) ) {
				// An entry with no version, or with the empty version 0.0.0, takes the highest
				// unit. p2 units sort by id and then version, so last() is the newest.
				if( iu.getVersion()==null || iu.getVersion().equals(org.osgi.framework.Version.emptyVersion) ) {
					return new TreeSet<IInstallableUnit>(units).last();
				} else {
					Iterator<IInstallableUnit> ius = units.iterator();
					while( ius.hasNext() ) {
						IInstallableUnit iiu = ius.next();
						// Otherwise only a unit with exactly that version is returned. For
						// example, entry 1.2.3 picks unit 1.2.3 but not 1.2.3.v1. If no unit is
						// equal, the search continues with later entries.
						if( Version.parseVersion(iu.getVersion().toString()).equals(iiu.getVersion()) ) {
							return iiu;
						}
					}					
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty string when no EnvironmentInfo service is available.
	 */
	public String getDefaultNL() {
		if (getEnvironmentInfo() == null) {
			return "";
		}
		return getEnvironmentInfo().getNL();
	}

	/**
	 * Looked up once and cached in the static field. A null lookup is retried on the next call.
	 */
	protected static EnvironmentInfo getEnvironmentInfo() {
		if (info == null) {
			info = P2Provider
					.service(EnvironmentInfo.class);
		}
		return info;
	}

	/**
	 * Creates a context IU carrying the given windowing system, OS and architecture.
	 */
	public static IInstallableUnit contextIU(String ws, String os, String arch) {
		InstallableUnit contextIU = new InstallableUnit();
		contextIU.setId("org.eclipse.equinox.p2.context.iu");
		contextIU.setProperty("osgi.ws", ws);
		contextIU.setProperty("osgi.os", os);
		contextIU.setProperty("osgi.arch", arch);
		return contextIU;
	}

	/**
	 * Builds "c" plus the major version padded to 7 digits, then "u" plus the minor version padded
	 * to 4 digits when minor > 0, then "t" plus a yyyyMMddHHmm stamp. VC version 12.3 gives
	 * c0000012u0003t plus the stamp; 12.0 gives c0000012t plus the stamp. The padding keeps string
	 * order equal to numeric order while values fit their widths.
	 */
	protected String calculateVersionQualifier() {
		String vcVersionString = resolution.getDeliveryPackage()
				.getContentProvider().getVCVersion();
		org.osgi.framework.Version vcVersion = new org.osgi.framework.Version(vcVersionString);

		StringBuffer newQualifier = new StringBuffer("c");
		String major = String.valueOf(vcVersion.getMajor());
		for (int i = 0; i < (7 - major.length()); i++) {
			newQualifier.append('0');
		}
		newQualifier.append(major);

		if (vcVersion.getMinor() > 0) {
			newQualifier.append('u');
			String minor = String.valueOf(vcVersion.getMinor());
			for (int i = 0; i < (4 - minor.length()); i++) {
				newQualifier.append('0');
			}
			newQualifier.append(minor);
		}

		newQualifier.append('t');
		newQualifier.append(new SimpleDateFormat("yyyyMMddHHmm")
				.format(new Date()));
		return newQualifier.toString();
	}

	/**
	 * Builds the package IU for one architecture and returns it together with the unresolved
	 * source units as that architecture's result. It also reads the newest secondary pack to name
	 * the bundled patch file.
	 */
	protected PackageResolutionVersionArchitecture prepareResolution(String packageIUIDBase,
			String qualifier, Version resolutionVersion, TargetPackageArchitectures arch, PackageRequirementsVersion requirementVersion,
			Set<IInstallableUnit> sourceUnits, Set<IInstallableUnit> additionallyMappedSourceUnits,
			SortedSet<BundledDeliveryPackageVersionSoftware> softwares,
			Map<String, IInstallableUnit> previouslyRealizedIUs, Set<IInstallableUnit> exactIUs,
			List<DependencyGraphNode> nodes,  Map<IInstallableUnit, List<IRequirementChange>> unitRequirementChanges) throws ProvisionException {
		
		// Uses the last secondary pack and the last of its versions, queried with the exact range
		// [v, v]. The component is the last required component of that pack.
		DeliveryPackageReferencedPack pack = resolution.getDeliveryPackage().getSecondaryPacks().last();

		SoftwarePackVersion v = resolution.getPackageDependencyProvider()
				.getPackVersion(
						pack.getId(),
						new org.eclipse.osgi.service.resolver.VersionRange( org.osgi.framework.Version.parseVersion(pack
								.getVersions().getVersions().last().getId()), true,
								org.osgi.framework.Version.parseVersion(pack.getVersions()
										.getVersions().last().getId()), true));
		
		SoftwarePackVersionComponent softwarePackVersionComponent = v.getComponentByID(pack
				.getRequirements()
				.getComponents()
				.last()
				.getId());

		
		// One package IU per OS, so two architectures sharing an OS get the same id, e.g.
		// package.p.linux for both Linux entries.
		String dpIUId = packageIUIDBase + "." + arch.getOS();

		IInstallableUnit dpIU;
		InstallableUnitDescription dpIUDescription = new InstallableUnitDescription();
		dpIUDescription.setId(dpIUId);
		dpIUDescription.setProperty(IInstallableUnit.PROP_NAME, resolution
				.getDeliveryPackage().getBranding().getTitle());
		// mark this as a "group" so that Eclipse knows to treat this as the root of
		// a provisioning configuration
		dpIUDescription.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, "true");
		// Mark this IU as a package lineup IU
		dpIUDescription.setProperty(
				"com.privavik.delivery.metadata.iu.type",
				"package.lineup");
		dpIUDescription.setProperty(
				"com.privavik.delivery.metadata.iu.package.type",
				"intellij");

		// The updates and patches URLs point at the web service under the package id and VC
		// version, e.g. …/updates/p/3 and …/patches/p/3/.
		dpIUDescription.setProperty("com.privavik.delivery.metadata.iu.intellij.updates",
                DeliveryURLService.getURLTo( WSType.WSEND, MessageFormat.format( "intellij/updates/{0}/{1}",
                        resolution.getDeliveryPackage().getId(),
                        resolution.getDeliveryPackage().getContentProvider().getVCVersion() ))
        );

        dpIUDescription.setProperty("com.privavik.delivery.metadata.iu.intellij.patches",
                DeliveryURLService.getURLTo( WSType.WSEND, MessageFormat.format( "intellij/patches/{0}/{1}/",
										                        resolution.getDeliveryPackage().getId(),
										                        resolution.getDeliveryPackage().getContentProvider().getVCVersion() ))
        );

        dpIUDescription.setProperty("com.privavik.delivery.metadata.iu.intellij.bundled.patch",
				JetbrainsPackageDiffHelper.getPachFileName(softwarePackVersionComponent, getTarget(arch.getOS())));
		
		
		dpIUDescription.setVersion(resolutionVersion);
		// The IU installs only where its OS filter from getFilterFor matches.
		dpIUDescription.setFilter(InstallableUnit
				.parseFilter(getFilterFor(arch)));
		String description = resolution.getDeliveryPackage().getBranding()
				.getDescription();
		// Blank or whitespace-only descriptions are left out rather than stored empty.
		if (description != null) {
			description = description.trim();
			if (description.length() > 0) {
				dpIUDescription.setProperty(IInstallableUnit.PROP_DESCRIPTION,
						description);
			}
		}
		Set<IProvidedCapability> providedCapabilities = new HashSet<IProvidedCapability>();
		providedCapabilities.add(MetadataFactory.createProvidedCapability(
				IInstallableUnit.NAMESPACE_IU_ID, dpIUId, resolutionVersion));
		dpIUDescription.addProvidedCapabilities(providedCapabilities);
		// provide that the IU should update any that match this update descriptor
		dpIUDescription.setUpdateDescriptor(MetadataFactory
				.createUpdateDescriptor(dpIUId, new VersionRange(
						Version.emptyVersion, true, resolutionVersion, false),
						IUpdateDescriptor.NORMAL, null));
		// provide that the IU should be installed only once
		dpIUDescription.setSingleton(true);
		
		List<IInstallableUnit> statementIUs = new ArrayList<IInstallableUnit>();
		
		// A sorted copy gives a stable order, and unresolved() adds each unit in its unresolved
		// form.
		for( Iterator<IInstallableUnit> it = new TreeSet<IInstallableUnit>(sourceUnits).iterator(); it.hasNext(); ) {
			IInstallableUnit iu = it.next();
			statementIUs.add(iu.unresolved());
		}

		List<IRequirement> requirements = new ArrayList<IRequirement>();
		for( IInstallableUnit iu : new TreeSet<IInstallableUnit>(additionallyMappedSourceUnits) ) {
			IInstallableUnit originalIU = iu.unresolved();
			// skip over applications (e.g., a.product, a.native)
			if (iu.getId().startsWith("a.")) { //$NON-NLS-1$
				continue;
			}

			// patches are required optionally, everything else at least once
			int min = originalIU instanceof IInstallableUnitPatch ? 0 : 1;
			
			//exact IUs allow only their own version, others any version from their major.minor on
			VersionRange iusVersionRange = null;
			// For example, unit 3.4.5.v1 in exactIUs gives [3.4.5.v1, 3.4.5.v1]; a unit outside it
			// gives [3.4.0, MAX_VERSION].
			if(exactIUs.contains(iu)){
				iusVersionRange = new VersionRange( iu.getVersion(), true, iu.getVersion(), true );				
			} else {
				iusVersionRange = new VersionRange( extractMajorMinor(iu.getVersion()), true, Version.MAX_VERSION, true );
			}
			
			// Uses the unit's own filter, the minimum from above, a maximum of 1 and greedy true.
			IRequirement newReq = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, iu.getId(), iusVersionRange, iu.getFilter(), min, 1, true);
			
			//only keep requirements the IU itself satisfies
			if(iu.satisfies(newReq)){
				requirements.add(newReq);
			} else {
				Logger.getLogger(PackageResolutionService.class.getName()).log(Level.WARNING, "IU does not provide itself: " + iu );
			}
		}
		// Requirements are set on the description before createInstallableUnit builds the IU from
		// it.
		dpIUDescription.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
		
		Set<IInstallableUnit> topLevelIUs = new TreeSet<IInstallableUnit>();
		IInstallableUnit dpIUBuilt = MetadataFactory
				.createInstallableUnit(dpIUDescription);
		dpIU = dpIUBuilt;
		statementIUs.add(dpIUBuilt);		
		// The result set holds the unresolved source units plus the package IU, in sorted order.
		TreeSet<IInstallableUnit> allSortedSet = new TreeSet<IInstallableUnit>(statementIUs);		
		topLevelIUs.add(dpIUBuilt);
               
        // The component map is empty, and the remaining arguments are null and false for this
        // builder.
        return new PackageResolutionVersionArchitecture(requirementVersion, arch,  allSortedSet, dpIU, softwares, new TreeMap<String, BundledDeliveryPackageComponent>(), null, false);
	}
	/**
	 * Maps the p2 OS name to a target. Any value other than macosx or linux, including null, is
	 * treated as Windows.
	 */
	private JetBrainsTarget getTarget(String os){
		if("macosx".equals(os)){
		 return 	JetBrainsTarget.MAC;
		} else if("linux".equals(os)){
			return JetBrainsTarget.UNIX;
		} else {
			return JetBrainsTarget.WIN;		
		}
		
	}
	/**
	 * Drops the micro part and the qualifier, so 3.4.5.v1 becomes 3.4.0. The version goes through
	 * its string form to read the OSGi fields.
	 */
	private Version extractMajorMinor(Version version) {
		org.osgi.framework.Version osgiUnitVersion = org.osgi.framework.Version.parseVersion(version.toString());
		
		return Version.parseVersion(osgiUnitVersion.getMajor() + "." + osgiUnitVersion.getMinor() + ".0");
	}

	public void contributeToInstallerSettings(PackageBuild pkg, File file)
			throws IOException {

	}

	public void contributeToOnlineSite(PackageResolution resolution,
			IMetadataRepository metadataRepository,
			IArtifactRepository artifactRepository) throws Exception {

	}

	/**
	 * Adds two units per distinct OS to the patch site's metadata: a patch updater and a runtime
	 * plugin. processedOSIus removes duplicate OS entries in each loop and is cleared between the
	 * loops.
	 */
	private void contributeToPatchSite(
			PackageResolution resolution,
			Set<TargetPackageArchitectures> supportedArchitectures,
			IMetadataRepository metadataRepository,
			IArtifactRepository artifactRepository, IProgressMonitor monitor)
			throws Exception {
		ModelTransaction trans = new ModelTransaction();
		Set<IInstallableUnit> iusInRepo = new HashSet<IInstallableUnit>();
		Set<String> processedOSIus = new HashSet<String>();

		try {
			org.osgi.framework.Version packVersion = resolution
					.getPackageDependencyProvider().getPackageVersion(
							resolution.getDeliveryPackage());

			// Only major and minor are kept. For example, package version 5.2.7 yields "5.2",
			// which is parsed below as 5.2.0.
			String currentVersion = MessageFormat.format("{0}.{1}", String
					.valueOf(packVersion.getMajor()), String.valueOf(packVersion
					.getMinor()));

			for (TargetPackageArchitectures arch : supportedArchitectures) {
				if (processedOSIus.contains(arch.getOS())) {
					// Duplicate OS entries still advance the monitor by ten ticks.
					monitor.worked(10);
					continue;
				}

				// The id is the package id, then the target's OS name, then "patch".
				String iuId = MessageFormat.format("{0}.{1}.patch",
						resolution.getDeliveryPackage().getId(),
						getTarget(arch.getOS()).getOs());
				Version version = Version.parseVersion(currentVersion);

				InstallableUnitDescription patchUnitDescription = new MetadataFactory.InstallableUnitDescription();
				patchUnitDescription.setId(iuId);

				ArtifactKey processedPatcherKey = new ArtifactKey("binary", iuId,
						version);
				patchUnitDescription
						.setArtifacts(new IArtifactKey[] { processedPatcherKey });

				patchUnitDescription.setFilter(InstallableUnit
						.parseFilter(getFilterFor(arch)));
				// Every OS variant provides one shared patch capability plus its own id, so a
				// requirement on the shared name can be met on any OS.
				patchUnitDescription.setCapabilities(new IProvidedCapability[] {
						MetadataFactory
								.createProvidedCapability(
										IInstallableUnit.NAMESPACE_IU_ID,
										"intellij.patch",
										version),
						MetadataFactory.createProvidedCapability(
								IInstallableUnit.NAMESPACE_IU_ID, iuId, version) });
				patchUnitDescription.setProperty(IInstallableUnit.PROP_NAME,
						"Intellij Patch Updater");
				patchUnitDescription.setSingleton(true);
				// Updates any older unit with this id, from 0.0.0 up to but excluding the new
				// version.
				patchUnitDescription.setUpdateDescriptor(MetadataFactory
						.createUpdateDescriptor(iuId, new VersionRange(
								Version.emptyVersion, true, version, false),
								0, null));

				patchUnitDescription.setVersion(version);
				patchUnitDescription.setTouchpointType(MetadataFactory
						.createTouchpointType(
								"org.eclipse.equinox.p2.native",
								org.eclipse.equinox.p2.metadata.Version
										.createOSGi(1, 0, 0)));
				Map<String, String> installLines = new HashMap<String, String>();
				// Native touchpoint: install unzips the artifact into configuration/patches under
				// the install folder, and uninstall removes it with cleanupzip.
				installLines.put("install",
						"unzip(source:@artifact, target:${installFolder}/configuration/patches);");
				installLines
						.put("uninstall",
								"cleanupzip(source:@artifact, target:${installFolder}/configuration/patches);");
				patchUnitDescription.addTouchpointData(MetadataFactory
						.createTouchpointData(installLines));

				IInstallableUnit patcherIU = MetadataFactory
						.createInstallableUnit(patchUnitDescription);

				iusInRepo.add(patcherIU);
				processedOSIus.add(arch.getOS());
			}

		} finally {
			// The ModelTransaction is unlocked however the first loop ends.
			trans.unlock();
		}

		processedOSIus.clear();
		for (TargetPackageArchitectures arch : supportedArchitectures) {
			if (processedOSIus.contains(arch.getOS())) {
				continue;
			}

			String pluginIUId = "sdc.runtime.intellij.plugin";
			String iuId = MessageFormat.format("{0}.{1}", pluginIUId, arch.getOS());

			// Unlike the patch unit, this unit keeps the full package version.
			Version version = Version.parseVersion(resolution
					.getPackageDependencyProvider().getPackageVersion(
							resolution.getDeliveryPackage()).toString());

			InstallableUnitDescription patchUnitDescription = new MetadataFactory.InstallableUnitDescription();
			patchUnitDescription.setId(iuId);

			// The artifact key uses the shared plugin id rather than the per-OS id, so all OS
			// variants reference one artifact.
			ArtifactKey processedPatcherKey = new ArtifactKey("binary", pluginIUId,
					version);
			patchUnitDescription
					.setArtifacts(new IArtifactKey[] { processedPatcherKey });

			patchUnitDescription.setFilter(InstallableUnit
					.parseFilter(getFilterFor(arch)));
			patchUnitDescription.setCapabilities(new IProvidedCapability[] {
					MetadataFactory.createProvidedCapability(
							IInstallableUnit.NAMESPACE_IU_ID, pluginIUId, version),
					MetadataFactory.createProvidedCapability(
							IInstallableUnit.NAMESPACE_IU_ID, iuId, version) });
			patchUnitDescription.setProperty(IInstallableUnit.PROP_NAME,
					"SDC Intellij Runtime Plugin");
			patchUnitDescription.setSingleton(true);
			patchUnitDescription.setUpdateDescriptor(MetadataFactory
					.createUpdateDescriptor(iuId, new VersionRange(
							Version.emptyVersion, true, version, false), 0,
							null));

			patchUnitDescription.setVersion(version);
			patchUnitDescription.setTouchpointType(MetadataFactory
					.createTouchpointType("org.eclipse.equinox.p2.native",
							org.eclipse.equinox.p2.metadata.Version.createOSGi(
									1, 0, 0)));
			Map<String, String> installLines = new HashMap<String, String>();
			// The target folder depends on the architecture; see getPluguinsDirectoryPath.
			installLines.put("install",
					"unzip(source:@artifact, target:${installFolder}/"
							+ getPluguinsDirectoryPath(arch) + ");");
			installLines.put("uninstall",
					"cleanupzip(source:@artifact, target:${installFolder}/"
							+ getPluguinsDirectoryPath(arch) + ");");
			patchUnitDescription.addTouchpointData(MetadataFactory
					.createTouchpointData(installLines));

			IInstallableUnit patcherIU = MetadataFactory
					.createInstallableUnit(patchUnitDescription);

			iusInRepo.add(patcherIU);
			processedOSIus.add(arch.getOS());
		}

		monitor.worked(3);

		// All collected units are added in a single call after both loops finish.
		metadataRepository.addInstallableUnits(iusInRepo);
	}

	/**
	 * Plugin folder relative to the install folder. For MACOSX_X86_64 it lies inside the app
	 * bundle named by the product.name parameter of the newest secondary pack's component, e.g.
	 * Foo.app/Contents/plugins. Every other architecture, MACOSX_X86_COCOA included, gets
	 * "plugins".
	 */
	private String getPluguinsDirectoryPath(TargetPackageArchitectures arch) {
		String pluginsDirectoryPath = null;

		switch (arch) {
		case MACOSX_X86_64: {

			SortedSet<DeliveryPackageReferencedPack> stack = resolution
					.getDeliveryPackage().getSecondaryPacks();
			DeliveryPackageReferencedPack deliveryPackageSecondaryPack = stack
					.last();

			SoftwarePackVersion v = resolution.getPackageDependencyProvider()
					.getPackVersion(
							deliveryPackageSecondaryPack.getId(),
							new org.eclipse.osgi.service.resolver.VersionRange( org.osgi.framework.Version.parseVersion(deliveryPackageSecondaryPack
									.getVersions().getVersions().last().getId()),
									true, org.osgi.framework.Version
									.parseVersion(deliveryPackageSecondaryPack
											.getVersions().getVersions().last()
											.getId()), true));

			SoftwarePackVersionComponent softwarePackVersionComponent = v
					.getComponentByID(deliveryPackageSecondaryPack
							.getRequirements()
							.getComponents()
							.last()
							.getId());

			String teamProductID = softwarePackVersionComponent
					.getParameter("product.name");

			pluginsDirectoryPath = MessageFormat.format(
					"{0}.app/Contents/plugins", teamProductID);
			break;
		}
		default:
			pluginsDirectoryPath = "plugins";

		}

		return pluginsDirectoryPath;
	}

	public void contributeToResolution(PackageResolution resolution,
			Set<IInstallableUnit> sourceUnits,
			Set<IInstallableUnit> additionallyMappedSourceUnits) {

	}	
	/**
	 * Maps each pair of architectures to an osgi.os filter. Any architecture outside the six
	 * listed gets null.
	 */
	private String getFilterFor(TargetPackageArchitectures architecture) {
		String archFilter = null;
		if (TargetPackageArchitectures.LINUX_X86_64.equals(architecture)
				|| TargetPackageArchitectures.LINUX_X86.equals(architecture)) {
			archFilter = "(osgi.os=linux)";
		} else if (TargetPackageArchitectures.MACOSX_X86_64
				.equals(architecture)
				|| TargetPackageArchitectures.MACOSX_X86_COCOA
						.equals(architecture)) {
			archFilter = "(osgi.os=macosx)";
		} else if (TargetPackageArchitectures.WINDOWS_X86
				.equals(architecture)
				|| TargetPackageArchitectures.WINDOWS_X86_64
						.equals(architecture)) {
			archFilter = "(osgi.os=win32)";
		}
		return archFilter;
	}

	/**
	 * Uses string comparison, so ordering and equality follow toString rather than the
	 * requirement's fields.
	 */
	private static final class RequirementsComparator implements Comparator<IRequirement>{
		@Override
		public int compare(IRequirement arg0, IRequirement arg1) {
			return arg0.toString().compareTo( arg1.toString() );
		}		
	}
}
