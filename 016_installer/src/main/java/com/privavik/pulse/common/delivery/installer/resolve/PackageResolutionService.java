/*
 * Resolves a delivery package's software pack versions into p2 lineups. For each requirement
 * version and each OS, window-system and architecture combination that the package, its policies
 * and the pack versions allow, it plans in a temporary profile against the pack's metadata
 * repositories. A successful plan goes to createComponentIUs when users may choose components,
 * then to prepareResolution, which builds the package lineup unit.
 * createEnvironmentalLaunchAndPatchIUs then adds a launch-settings unit and patch units built from
 * requirement changes gathered earlier. Results and errors go into the PackageResolution given to
 * the constructor; callbacks must be set before resolveRequirements runs.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution.PackageResolutionVersionArchitecture;
import com.privavik.pulse.common.delivery.installer.resolve.internal.PatchableIU;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageArgument;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageLaunching;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperties;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageTargetPlatform;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBindings;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponent;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitFragmentDescription;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitPatchDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Filter;

/* 
 * Class that resolves a PackageDefinition to a p2 lineup
 *
 */
public abstract class PackageResolutionService {
    /**
     * Prefix marking pack version parameters whose remainder names a program property to inject;
     * setWorkspaceConfiguration strips it, so a parameter "inject.config.ini.foo" becomes property
     * key "foo".
     */
    private static final String INJECT_CONFIG_INI = "inject.config.ini.";
    /**
     * Matched as a substring against unit IDs and requirement names; when dropins are disabled,
     * graph nodes whose ID contains it are removed and requirements naming it are redirected to
     * the core runtime unit.
     */
    private static final String DROPINS_IU_ID_SUBSTRING = "org.eclipse.equinox.p2.reconciler.dropins";
    /**
     * Number of tries resolveRequirements makes to register a temporary profile, pausing 500 ms
     * and generating a fresh profile ID and folder between tries.
     */
    private static final int MAX_PROFILE_REGISTRATION_ATTEMPTS = 3;

    /**
     * Read once when the class loads; when true, prepareResolution re-plans every generated lineup
     * against only the generated and used units and prints the outcome to standard output.
     */
    protected static final boolean TEST_RESOLUTION = "true".equals(System.getProperty("delivery.test.resolution"));

    /**
     * Shared stateless comparator that hasMisconfiguredIUs uses to build sorted requirement sets
     * it can compare, intersect and subtract.
     */
    private static final Comparator<IRequirement> REQS_COMPARATOR = new RequirementsComparator();
    /**
     * Filled lazily by getEnvironmentInfo and shared by all instances; only its NL value is read,
     * to set the locale of the temporary profiles.
     */
    protected static EnvironmentInfo info;
    
    /**
     * Orders requirements by their string forms, so two distinct requirement objects that print
     * the same count as a single entry in any TreeSet built with this comparator.
     */
    private static final class RequirementsComparator implements Comparator<IRequirement> {
        @Override
        public int compare(IRequirement o1, IRequirement o2) {
            return o1.toString().compareTo(o2.toString());
        }
    }

    /**
     * Serves as both input and output: it is read for the delivery package, requirements, policies
     * and platform filters, and written with errors and the final resolutions.
     */
    protected PackageResolution resolution;
    protected IStopOnFirstResolutionCallback stopOnFirst; //optional callback that indicates that we should end processing
    /**
     * When set and asking to stop on error, it is told which architectures resolved and which
     * failed, and the first failure ends the architecture loop for the current version.
     */
    private IPackageResolutionDetailsCallback resolutionDetails;
    
    /**
     * Only stores the shared resolution; both callbacks stay null until their setters are called.
     */
    public PackageResolutionService(PackageResolution resolution) {
        this.resolution = resolution;
    }
    
    public void setStopOnFirst(IStopOnFirstResolutionCallback first) {
        this.stopOnFirst = first;
    }
    
    /**
     * True once a callback has been set; resolveRequirements then hands the first plan it computes
     * to that callback and returns.
     */
    public boolean isStopOnFirst() {
        if (this.stopOnFirst != null) {
            return true;
        } 
        return false;
    }

    
    public IPackageResolutionDetailsCallback getResolutionDetails() {
        return resolutionDetails;
    }

    public void setResolutionDetails(
            IPackageResolutionDetailsCallback resolutionDetails) {
        this.resolutionDetails = resolutionDetails;
    }

    /*
     * Resolve a package definition's requirements into an installable unit
     */
    public void resolveRequirements(IProgressMonitor monitor) {
        // Sorted result holding one entry per requirement version; it is stored on the resolution
        // only after the outer loop completes, so the early returns below leave setResolutions
        // uncalled.
        SortedSet<PackageResolutionVersion> packageResolution = new TreeSet<PackageResolutionVersion>();
        
        // Work budget: every architecture that reaches planning uses 5 ticks (1 to load metadata,
        // 1 to query it, 3 to plan). With 2 requirement versions and 4 architecture values the
        // total is 2 × 3 × 5 = 30.
        SubMonitor _monitor = SubMonitor.convert(monitor, "Resolving requirements for " + resolution.getDeliveryPackage().getBranding().getTitle(), 
                resolution.getRequirements().size() * (TargetPackageArchitectures.values().length - 1) * 5);

        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        IPlanner planner = P2Provider.service(IPlanner.class);

        // Base ID of the package lineup unit; prepareResolution appends the architecture's IU
        // suffix, giving "package.<package id><suffix>".
        String lineupName = "package."+ resolution.getDeliveryPackage().getId();
        // Computed once per run, so every version and architecture resolved here shares one
        // qualifier and therefore one timestamp.
        String versionQualifier = calculateVersionQualifier();
        Set<String> oss = calculateSupportedOSs();
        SortedSet<DeliveryPackageTargetPlatform> targetPlatforms = resolution.getDeliveryPackage().getTargetPlatforms();
        // Only an enabled RCP product restricts the platforms below; otherwise rcp stays null and
        // that check is skipped.
        DeliveryPackageRCPProduct rcp = null;
        if(resolution.getDeliveryPackage().isRCPProductEnabled()) {
        	rcp=resolution.getDeliveryPackage().getRCPProduct();
        }
        // make resolutions for each SPV
        for (PackageRequirementsVersion spvr : resolution.getRequirements()) {
        	 SortedSet<PackageResolutionVersionArchitecture> archPackageResolution = new TreeSet<PackageResolutionVersionArchitecture>();
            // Architectures are filtered in this order: RCP product support, the package's
            // explicit target platforms (exact os, ws and arch match), operating systems allowed
            // by the access policy, the pack version itself, and auxiliary pack versions that
            // declare architectures. A rejection skips the architecture without recording an
            // error.
            for (TargetPackageArchitectures arch : TargetPackageArchitectures.values()) {
            	
            	if(rcp != null) {
            		if(!rcp.supportsPlatform(arch.getOS(), arch.getArch(),arch.getWS()))continue;
            	}
            	
            	// A null or empty target platform set places no restriction at this step.
            	if(targetPlatforms != null && !targetPlatforms.isEmpty()){
            		boolean isTargetPlatform = false;
            		for (DeliveryPackageTargetPlatform targetPlatform : targetPlatforms) {
            			
            			if(targetPlatform.getOs().equals(arch.getOS())&&
            					targetPlatform.getWs().equals(arch.getWS())&&
            					targetPlatform.getArch().equals(arch.getArch())){
            				isTargetPlatform = true;
            				break;
            			}
            		}
            		if(!isTargetPlatform)continue;
            	}
            	
                if (!oss.contains(arch.getOS()))
                    continue;
                
                if (!spvr.getVersion().supports(arch.getOS(), arch.getArch(), arch.getWS()))
                    continue;
                
                // skip the architecture when an auxilliary SPV restricted to other architectures does not support it
                
                boolean supports = true;
                // Auxiliary versions with no declared architectures are treated as supporting
                // everything; only those that declare architectures can veto one.
                for (SoftwarePackVersion auxSpv : spvr.getAuxilliaryVersions()) {
                    if (auxSpv.getOsArchitectures() == null || auxSpv.getOsArchitectures().isEmpty())
                        continue;
                    if (!auxSpv.supports(arch.getOS(), arch.getArch(), arch.getWS())) {
                        supports = false;
                        break;
                    }
                }
                if (!supports)
                    continue;
                
                try {
                	
                	// The current time plus a random int keeps the profile ID, and the folder
                	// named after it under java.io.tmpdir, distinct between resolutions.
                	Random random = new Random(System.currentTimeMillis());
                	//create a temporary profile for resolution
                	String profileId = "temp-profile-"+System.currentTimeMillis()+"-"+random.nextInt();
                	Map<String, String> properties = new HashMap<String, String>();
                	File folder = new File(System.getProperty("java.io.tmpdir"), profileId);
                	String folderPath = folder.getAbsolutePath();
                	properties.put("org.eclipse.equinox.p2.installFolder",folderPath);
                	// The environment string makes p2 evaluate platform filters for the target
                	// rather than the running platform, e.g.
                	// "osgi.os=win32,osgi.arch=x86_64,osgi.ws=win32".
                	properties.put("org.eclipse.equinox.p2.environments","osgi.os="+arch.getOS()+",osgi.arch="+arch.getArch()+",osgi.ws="+arch.getWS());
                	properties.put("org.eclipse.equinox.p2.nl", getDefaultNL());
                	properties.put("org.eclipse.update.install.features","true");
                	properties.put("org.eclipse.equinox.p2.cache", folderPath);
                	properties.put("org.eclipse.equinox.p2.name", profileId);
                	//need to flag as non roaming, otherwise we will place artifacts of the IDE into the user's .p2 folder
                	properties.put("org.eclipse.equinox.p2.roaming", "false");

                	// Synthetic unit carrying the target's osgi.ws, osgi.os and osgi.arch
                	// properties; it is used below to test requirement filters and is handed to
                	// RequirementQuery.
                	IInstallableUnit iu = contextIU(arch.getWS(), arch.getOS(), arch.getArch());

                	IProfile profile = null;
                	// When addProfile throws or returns null, the loop waits, generates a new ID
                	// and folder, and tries again; the properties map is updated in place, so the
                	// next attempt uses the new paths.
                	for(int i=0 ; i<MAX_PROFILE_REGISTRATION_ATTEMPTS ; i++){
                		try {
                			profile = registry.addProfile(profileId, properties);
                		} catch (Exception e) {
                			DeliveryLog.io().log(Level.WARNING,"Can not add temporary profile to the registry", e);
                		}
                		if(profile != null){
                			break;
                		} else {
                			try {
                				Thread.sleep(500);
                			} catch (InterruptedException e) {
                				DeliveryLog.io().log(Level.WARNING, "Error while waiting to retry and add the temporary profile to the registry", e);
                			}
                			profileId = "temp-profile-"+System.currentTimeMillis()+"-"+random.nextInt();
                			File folder1 = new File(System.getProperty("java.io.tmpdir"), profileId);
                			String folderPath1 = folder1.getAbsolutePath();
                			properties.put("org.eclipse.equinox.p2.installFolder",folderPath1);
                			properties.put("org.eclipse.equinox.p2.cache", folderPath1);
                			properties.put("org.eclipse.equinox.p2.name", profileId);
                		}
					}
                	
                	// The exception is caught by the Throwable handler below, which records an
                	// error status for this version and architecture.
                	if(profile==null){
                		//could not add a profile even after retrying. throwing exception to consider that the version is NOT resolved.
                		throw new TempProfileProvisioningException(profileId);
                	}
                	
					try {
						IProfileChangeRequest req = planner.createChangeRequest(profile);

						// Only this pack version's metadata URIs are used as repositories;
						// duplicates collapse in the set and non-metadata URIs are ignored.
						ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
						Set<URI> uris = new HashSet<URI>();
						for (RepositoryURI resUri : spvr.getURIs()) {
							if (resUri.isMetadata())
								uris.add(resUri.getUriForResolutionAndBuild());
						}
						context.setMetadataRepositories(uris.toArray(new URI[uris
						                                                     .size()]));

						IQueryable<IInstallableUnit> metadata = context
								.getMetadata(_monitor.newChild(1));
						// All units are queried once; the per-requirement queries below run
						// against this in-memory result instead of the repositories.
						IQueryResult<IInstallableUnit> queryResult = metadata
								.query(QueryUtil.ALL_UNITS, _monitor.newChild(1));
						// hasMisconfiguredIUs records its own error; returning here leaves the
						// whole method, so no further architectures or versions are processed and
						// setResolutions is not called, while the finally block still removes the
						// profile.
						if(hasMisconfiguredIUs(queryResult)) {
							return;
						}
						
						PackageRequirements requirements = spvr.getRequirements();
						//assemble our base requirement
						Set<IRequirement> reqs = requirements
								.getRequirementsForResolution();
					
						// Some requirements map to platform filters; a requirement in the map is
						// skipped when its filter excludes the target OS and architecture.
						Map<IRequirement, Filter> platforFilterMap = resolution.getRequirementsPlatformFilters();
						for (IRequirement requirement : reqs) {
							
							if (platforFilterMap != null) {
								
								if(platforFilterMap.containsKey(requirement)){
									if (!MyEclipsePackVersionUtil.isAvailableForTargetPlatform(
											platforFilterMap.get(requirement), arch.getOS(), arch.getArch())) {
										// Not applicable to target runtime.
										continue;
									}
								}
							}

							IRequirement r = requirement;
							
							// A requirement whose own filter does not match the context unit, such
							// as one filtered to osgi.os=linux while resolving win32, is left out.
							if(r.getFilter() != null && !r.getFilter().isMatch(iu)) {
								continue;
							}
							
							IQueryResult<IInstallableUnit> results = queryResult
									.query(new RequirementQuery(requirement, iu),
											new NullProgressMonitor());
							
							// With no local match the requirement is passed to the planner as an
							// extra requirement, so the plan fails with a status naming it instead
							// of the requirement being dropped.
							if (results.isEmpty()) {
								req.addExtraRequirements(Collections
												.singleton(requirement));
							} else {
								Set<IInstallableUnit> s = results
										.toSet();
								// A single match is added as an exact unit, pinning that version
								// in the plan.
								if(s.size() == 1) {
									req.add(s.iterator().next());
								} else {
								
								    //several versions match; try to match the included versions,
								    // preferring base, then the extra software
								    
								    IInstallableUnit specific = matchSpecificVersion(s);
								    if(specific != null) {
								        req.add(specific);
								    } else {
							    		req.addExtraRequirements(Collections
												.singleton(requirement));
								    }
								}
							}
						}

						// Planning consumes the last 3 of the 5 ticks reserved for this
						// architecture.
						IProvisioningPlan plan = planner
								.getProvisioningPlan(req, context,
										_monitor.newChild(3));
						
						// With a stop-on-first callback the plan is passed on whether or not it
						// succeeded and the method returns at once, so no lineups are built and
						// setResolutions is not called.
						if (stopOnFirst!=null){
							stopOnFirst.resolvedFirst(plan);
							return;
						}
						
						if (plan.getStatus().isOK()) {
							
							SortedSet<BundledDeliveryPackageVersionSoftware> extraSoftware = new TreeSet<BundledDeliveryPackageVersionSoftware>();
							// Each software descriptor selects its software from the plan's
							// additions; descriptors that find nothing contribute nothing.
							for(ISoftwareDescription software : spvr.getSoftwareDescriptors()) {
								BundledDeliveryPackageVersionSoftware sw = software.resolveSoftware(plan.getAdditions());
								
								if(sw != null) {
									extraSoftware.add(sw);
								}
							}
							
	                        IQueryResult<IInstallableUnit> additions = plan.getAdditions().query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
	                        Set<IInstallableUnit> ius = additions.toSet();
	                        SoftwarePackVersion spv = spvr.getVersion();							
	                        // Generated units take the pack version's major, minor and micro plus
	                        // the run's qualifier; e.g. pack version 2.1.3 gives
	                        // 2.1.3.<qualifier>.
	                        Version version = Version.createOSGi(spv.getVersion().getMajor(), spv.getVersion().getMinor(), spv.getVersion().getMicro(), versionQualifier);
	                        //our used versions lineup includes the entire chain, but for our dependancy only need (and should ONLY) 
	                        //    include base plus the component roots
	                        //for the entire roots for our primary only (eg what we depend on)
                            List<DependencyGraphNode> dependencyGraph = DependencyGraphNode.calculateDependencyGraph(ius);
                            // Filled by excludeDropinsIfNeeded with requirement rewrites per unit
                            // and later extended by patchable units;
                            // createEnvironmentalLaunchAndPatchIUs turns every entry into a patch
                            // unit.
                            Map<IInstallableUnit, List<IRequirementChange>> patchChanges = new HashMap<IInstallableUnit, List<IRequirementChange>>();
                            // Runs before the lineups are built because it removes dropins units
                            // from both the graph and ius, so no later step requires them.
                            excludeDropinsIfNeeded(dependencyGraph, ius, patchChanges);
	                        // An alias rather than a copy: adding the component lineups below also
	                        // adds them to ius.
	                        Set<IInstallableUnit> usedVersionLineup = ius;
                            
	                        Set<IInstallableUnit> depMatcher;
	                        // When the security policy lets end users change the base lineup, only
	                        // the units returned by determineIUsToConstain are pinned to exact
	                        // versions; otherwise every resolved unit is pinned.
	                        SecurityPolicy componentsPolicy = resolution.getPackageDependencyProvider().getSecurityPolicy(resolution.getDeliveryPackage().getPolicies().getSecurityPolicy().getId());
	                        if(componentsPolicy.hasEndUserChangeBaseLineup()) {
	                            depMatcher = determineIUsToConstain(spvr, requirements, ius, dependencyGraph);
	                        } else {
	                            depMatcher = new HashSet<IInstallableUnit>(ius);
	                        }
	                        
	                        Map<String, IInstallableUnit> componentsLineup = null;
	                        //traverse the bundles, removing any that are reachable from add'l components.
	                        HashSet<IInstallableUnit> bundleList = new HashSet<IInstallableUnit>(ius);
	                        if(resolution.getDeliveryPackage().hasUsersCanChooseComponents()) {
	                            componentsLineup = createComponentIUs(spvr, requirements, bundleList, lineupName, arch, version, dependencyGraph, depMatcher);
	                            usedVersionLineup.addAll(componentsLineup.values());
	                        } 
	                        
	                        // Builds the package lineup, launch settings and patch units; a
	                        // ProvisionException thrown by its test resolution is recorded by the
	                        // Throwable handler below.
	                        PackageResolutionVersionArchitecture resolutionPlan = prepareResolution(lineupName, versionQualifier, version, arch, spvr, usedVersionLineup, bundleList, extraSoftware, componentsLineup, depMatcher, dependencyGraph, patchChanges);
							 archPackageResolution.add(resolutionPlan);
						} else {
							// The planner's status is kept as a child of the multi-status, so its
							// detailed explanation of the failure is preserved.
							resolution.getErrors().add(new MultiStatus("com.privavik.pulse.common.delivery.installer", 0, 
									new IStatus[] {plan.getStatus()}, "Unable to resolve [" + resolution.getDeliveryPackage().getBranding().getTitle() + "] for [" + arch + "]; requirements can not be satistifed", null));
						}

					} finally {
						// Removing the profile in finally keeps temporary profiles from piling up
						// in the registry, including after the early returns above.
						if(profile!=null){
							registry.removeProfile(profileId);
						}
					}
                } catch (Throwable t) {
                	// Any failure, including a profile that could not be registered, becomes an
                	// error status, and the loop continues with the next architecture.
                	resolution.getErrors().add(new Status(Status.ERROR, "com.privavik.pulse.common.delivery.installer",
                		"Unable to resolve requirements for [" + resolution.getDeliveryPackage().getBranding().getTitle() + "]; unexpected failure for version " 
                				+ spvr + " targetting " + arch + ": " + t, t));
                }
                
                // Errors accumulate across the whole run, so once any error exists and the
                // callback asks to stop on error, the current architecture is reported as failed
                // and the remaining architectures of this version are skipped.
                if (null!=this.resolutionDetails && this.resolutionDetails.shouldStopOnError() && 
                		null!=resolution.getErrors() && !resolution.getErrors().isEmpty()){
                	this.resolutionDetails.addFailedTargetPackageArchitectures(arch);
                	break;
                }
                
                // An architecture is reported as resolved only when no error at all has been
                // recorded so far.
                if (null!=this.resolutionDetails && this.resolutionDetails.shouldStopOnError() && 
                		null!=resolution.getErrors() && resolution.getErrors().isEmpty()){
                	this.resolutionDetails.addResolvedTargetPackageArchitectures(arch);
                }
	        } 
            // Raised when every architecture was filtered out or failed; the version is still
            // added below, with an empty architecture set.
            if(archPackageResolution.isEmpty()){
            	resolution.getErrors().add(new Status(Status.ERROR, "com.privavik.pulse.common.delivery.installer",
						"No platforms have been selected that are supported by this product; enable additional platforms in the access policy", null));
            }
            PackageResolutionVersion packageResolutionVersion = new PackageResolutionVersion(spvr.getVersion(), archPackageResolution);
            packageResolution.add(packageResolutionVersion);
        }
        // Replaces the resolution's result with all versions processed in this run.
        resolution.setResolutions(packageResolution);
    }
	
	/**
	 * True when the component ID is a key of the version's expanded component requirements, that
	 * is, one of the components being turned into its own lineup; a null or empty map gives false.
	 */
	private boolean isInBaseResolution(String componentId, PackageRequirementsVersion spvr) {
        PackageRequirements requirements = spvr.getRequirements();
        SortedMap<String, ExpandedComponentRequirements> componentReqs = requirements.getComponentRequirements();
        if(componentReqs==null || componentReqs.isEmpty()){
        	return false;
        }
        
        if(componentReqs.containsKey(componentId)) {
            return true;
        } else {
            return false;
        }
	}
	   
    /**
     * Called when several units satisfy one requirement; looks first at the package's included
     * IUs, then at the environmental policy's extra software, and returns null when neither picks
     * a candidate. The ID is taken from an arbitrary first element of the set.
     */
    private IInstallableUnit matchSpecificVersion(Set<IInstallableUnit> s) {
        SortedSet<DeliveryPackageIncludeExposedIU> exposedIUs = resolution.getDeliveryPackage().getIncludedIUs();
        String id = s.iterator().next().getId();
        
        IInstallableUnit i = matchSpecificVersion(id, s, exposedIUs);
        if(i != null) {
            return i;
        }
        
        EnvironmentalPolicy envPolicy = getEnvironmentalPolicy();
        if(envPolicy != null && envPolicy.getExtraSoftware() != null) {
            exposedIUs = envPolicy.getExtraSoftware().getIncludedIUs();
            i = matchSpecificVersion(id, s, exposedIUs);
            if(i != null) {
                return i;
            }
        }

        return null;
    }

    /**
     * Scans entries with the given ID in sorted order. An entry with a non-empty version returns
     * the candidate with exactly that version, or falls through to later entries when none
     * matches; an entry with no or empty version returns the candidate that sorts last. E.g. entry
     * org.foo 1.2.0 with candidates 1.2.0 and 1.3.0 returns 1.2.0; without a version it returns
     * 1.3.0.
     */
    private IInstallableUnit matchSpecificVersion(String iuId, Set<IInstallableUnit> ius, SortedSet<DeliveryPackageIncludeExposedIU> exposedIUs) {
        if(exposedIUs != null && !exposedIUs.isEmpty()) {
            for (DeliveryPackageIncludeExposedIU iu : exposedIUs) {
                if(iuId.equals(iu.getId())) {
                    if(iu.getVersion() != null && !iu.getVersion().equals(org.osgi.framework.Version.emptyVersion)){
                        //we have a version to match
                        for (IInstallableUnit rawiu : ius) {
                            // The OSGi framework version is re-parsed as a p2 version so it can be
                            // compared with the unit's version.
                            if(Version.parseVersion(iu.getVersion().toString()).equals(rawiu.getVersion())) {
                                return rawiu;
                            }
                        }
                    }
                    else
                    {
                    	SortedSet<IInstallableUnit> sorted = new TreeSet<IInstallableUnit>(ius);
                    	return sorted.last();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the units to pin to exact versions: those collected from graph nodes that satisfy
     * the primary pack's requirements. Regular expressions from the package property, the pack
     * version parameter and the system property "system.wide.loosen.roots", each split on '#',
     * select units whose "id_version" string fully matches; those units are handed to the
     * traversal as collect's second argument.
     */
    private Set<IInstallableUnit> determineIUsToConstain(
            PackageRequirementsVersion spvr, 
            PackageRequirements requirements, 
            Set<IInstallableUnit> ius, 
            List<DependencyGraphNode> dependencyGraph) {
        
        //search for loosen roots hint.  If it exists we will only lock down IUs that match the hint, 
        // if none we lock down the entire base
        List<String> unlockedRoots = new ArrayList<String>();
        // Stays null when no pattern is configured, so collect then receives null as its second
        // argument.
        Set<IInstallableUnit> unlockedExact = null;
        
        //first per-package
        String systemExtra = resolution.getDeliveryPackage().getProperty("loosen.roots");
        if(systemExtra != null) {
            unlockedRoots.addAll(Arrays.asList(systemExtra.split("#")));
        }

        //next per-spv
        String spvExtra = spvr.getVersion().getParameter("loosen.roots");
        if(spvExtra != null) {
            unlockedRoots.addAll(Arrays.asList(spvExtra.split("#")));
        }

        //finally system
        String systemv = System.getProperty("system.wide.loosen.roots");
        if(systemv != null) {
        	unlockedRoots.addAll(Arrays.asList(systemv.split("#")));
        }
       
        // Patterns must match the whole string: "org\.foo\..*" matches "org.foo.bar_1.0.0", but
        // "foo" alone does not. An invalid pattern throws PatternSyntaxException, which the
        // Throwable handler in resolveRequirements records as an error.
        if(!unlockedRoots.isEmpty()) {
            Pattern[] pattern = new Pattern[unlockedRoots.size()];
            for (int i = 0; i < unlockedRoots.size(); i++) {
                pattern[i] = Pattern.compile(unlockedRoots.get(i));
            }
            
            unlockedExact = new HashSet<IInstallableUnit>();
            for (IInstallableUnit iu : ius) {
                String name = iu.getId() + "_" + iu.getVersion();
                for (Pattern p : pattern) {
                    Matcher m = p.matcher(name);
                    if(m.matches()) {
                        unlockedExact.add(iu);
                        break;
                    }
                }
            }
        }
        
        //requirements that are pointed at base + override.  We only want tree roots coming from the base themselves
        Collection<IRequirement> baseReqs = requirements.getRequirementsForPrimaryPack();
        HashSet<IInstallableUnit> traversed = new HashSet<IInstallableUnit>();
        for (DependencyGraphNode node : dependencyGraph) {
            if(node.satisfiesAny(baseReqs)) {
                node.collect(traversed, unlockedExact);
            }
        }
        
        // The complement is computed only for the log line; the caller receives the traversed set.
        Set<IInstallableUnit> tryloosen = new HashSet<IInstallableUnit>(ius);
        tryloosen.removeAll(traversed);
        
        DeliveryLog.io().log(Level.INFO, "Found IUs that can be loosened: "+ tryloosen);
        
        return traversed;            
    }
    
    /**
     * Reports whether one ID and version appear with differing requirements among the queried
     * units, which would make the result depend on which copy the planner sees. The system
     * property sdc.skip.misconfigured.ius or the package property skip.misconfigured.ius set to
     * "true" skips the check.
     */
    private boolean hasMisconfiguredIUs(IQueryResult<IInstallableUnit> queryResult) {

    	if("true".equals(System.getProperty("sdc.skip.misconfigured.ius"))){
    		return false;
    	}
    	
    	if("true".equals(resolution.getDeliveryPackage().getProperty("skip.misconfigured.ius"))){
    		return false;
    	}
    	
        Map<IInstallableUnit, IInstallableUnit> map = new HashMap<IInstallableUnit, IInstallableUnit>();
        SortedSet<String> errors = new TreeSet<String>();
        
        Iterator<IInstallableUnit> iuIterator = queryResult.iterator();
        while(iuIterator.hasNext()){
            IInstallableUnit value = iuIterator.next();        
            // The map is keyed by unit equality, so a non-null previous value means an equal unit
            // was already seen, and the requirements of both copies are compared.
            IInstallableUnit removed = map.put(value, value);

            if (removed != null) {
                SortedSet<IRequirement> requirements1 = new TreeSet<IRequirement>(REQS_COMPARATOR);
                Collection<IRequirement> reqs = value.getRequirements();
                if (reqs != null) {
                	requirements1.addAll(reqs);
                }
                SortedSet<IRequirement> requirements2 = new TreeSet<IRequirement>(REQS_COMPARATOR);
                Collection<IRequirement> reqs2 = removed.getRequirements();
                if (reqs2 != null) {
                	requirements2.addAll(reqs2);
                }
                                
                // Only the requirements not shared by both copies are examined. E.g. one copy
                // requiring org.bar [1.0.0,1.0.0] and another requiring org.bar [1.0.0,2.0.0)
                // leave both in the difference, and the first has an equal minimum and maximum.
                if(!requirements1.equals(requirements2)) {
                    SortedSet<IRequirement> combined = new TreeSet<IRequirement>(REQS_COMPARATOR);
                    combined.addAll(requirements1);
                    combined.addAll(requirements2);
                    
                    SortedSet<IRequirement> common = new TreeSet<IRequirement>(REQS_COMPARATOR);
                    common.addAll(requirements1);
                    common.retainAll(requirements2);
                    
                    combined.removeAll(common);
                    
                    //if there is a fixed range in the misconfigured set we fail
                    boolean hasFixedRange = false;                    
                    for (IRequirement iRequirement : combined) {
						VersionRange vr = ((IRequiredCapability)iRequirement).getRange();
						// Only a difference involving an exact range marks the unit; differing
						// open ranges are ignored.
						if(vr!=null && vr.getMaximum().equals(vr.getMinimum())){
							hasFixedRange = true;
						}
					}
                    
                    if(hasFixedRange) {
                    	DeliveryLog.io().log(Level.WARNING,  value.getId() + " " + value.getVersion() + " has differing requirements across sites: " + combined);
                    	errors.add(value.getId() + "_" + value.getVersion());
                    }
                }                   
            }

        }
        
        // Offending units are reported together as sorted id_version strings in one error status.
        if(!errors.isEmpty()) {
            resolution.getErrors().add(new Status(Status.ERROR, "com.privavik.pulse.common.delivery.installer", "Software to be resolved has different definitions for the same ID + version pair; this breaks the deterministic nature of provisioning and resolution can not proceed.  Problematic IUs: " + errors));
            return true;
        }
        
        return false;
    }

    /**
     * Builds one lineup unit per optional component and narrows ius to the base. Base units are
     * collected from nodes satisfying the base package requirements; each component's delta is
     * collected from nodes satisfying its own requirements, with the base set supplied alongside.
     * Components missing from the pack version, or, for unified packs, unavailable on the target
     * OS and architecture or not licensed, are skipped. Returns component name to lineup unit.
     */
    private Map<String, IInstallableUnit> createComponentIUs(
            PackageRequirementsVersion spvr,
            PackageRequirements requirements, 
            Set<IInstallableUnit> ius,
            String lineupName, 
            TargetPackageArchitectures arch, 
            Version version, 
            List<DependencyGraphNode> dependencyGraph, 
            Set<IInstallableUnit> depMatcher) {
        
        // The caller normally passes a graph; a null one is rebuilt from ius.
        if(dependencyGraph == null)
            dependencyGraph = DependencyGraphNode.calculateDependencyGraph(ius);
        
        Set<IRequirement> baseReqs = requirements.getRequirementsForBasePackage();
        HashSet<IInstallableUnit> traversed = new HashSet<IInstallableUnit>();
        for (DependencyGraphNode node : dependencyGraph) {
            if(node.satisfiesAny(baseReqs)) {
                node.collect(traversed, null);
            }
        }
        
        SoftwarePackVersion spv = spvr.getVersion();
        Map<String, IInstallableUnit> lineups = new HashMap<String, IInstallableUnit>();
        for (Entry<String, ExpandedComponentRequirements> requirement : requirements.getComponentRequirements().entrySet()) {
            String componentName = requirement.getKey();
            ExpandedComponentRequirements value = requirement.getValue();
            HashSet<IInstallableUnit> delta = new HashSet<IInstallableUnit>();
            Set<IRequirement> deltaReqs = value.getRequirements();
            for (DependencyGraphNode node : dependencyGraph) {
                if(node.satisfiesAny(deltaReqs)) {
                    node.collect(delta, traversed);
                }
            }
            SoftwarePackVersionComponent spvComponent = spv.getComponentByID(componentName);
            if(spvComponent == null){
            	//skipping components removed form pack versions
            	continue;
            }
            
            //skipping components that are not included in unified packs or not licensed
            if(MyEclipsePackVersionUtil.isUnified(spv) && 
            		(!MyEclipsePackVersionUtil.isComponentAvailableForTargetPlatform(spvComponent, arch.getOS(), arch.getArch()) || 
            		 !MyEclipsePackVersionUtil.isComponentLicensedFor(spvComponent, resolution.getDeliveryPackage()))){
            		continue;
            }
            
            SoftwarePackVersionBranding spvrComposite = spvComponent.getBranding();                       
            
            // Units in depMatcher get exact ranges, the others only a lower bound.
            List<IRequirement> reqs = createRequirements(delta, depMatcher);
            SortedSet<String> componentIds = value.getComponentIds();
            if(componentIds != null) {
                //we work under the premise that providing a composite to an existing base is a mistake
                for (String id : componentIds) {
                    // A referenced component that is itself among the expanded component
                    // requirements is not required; any other referenced ID gets an exact-version
                    // requirement on that component capability.
                    if(!isInBaseResolution(id, spvr)) {
                        reqs.add(MetadataFactory.createRequirement("com.privavik.delivery.component", id, new VersionRange(version, true, version, true), null, false, false));
                    }
                    
                }
            }
                       
            // The arch filter restricts the component lineup to the target platform; its ID
            // combines the package ID, component name and arch suffix.
            IInstallableUnit iu = createComponentLineup(componentName, getComponentIUId(componentName, arch), spvrComposite, version, InstallableUnit.parseFilter(arch.getFilter()), reqs);
            lineups.put(componentName, iu);
        }

        // Mutates the caller's set: afterwards it holds only the base units, which
        // prepareResolution turns into the package lineup's requirements.
        ius.clear();
        ius.addAll(traversed);
        return lineups;
    }

    
    /**
     * Builds a singleton group unit for one component that provides its own ID and a component
     * capability at the lineup version, so component lineups that require a component by ID can be
     * satisfied by it.
     */
    private IInstallableUnit createComponentLineup(String cpid, String lineupId, SoftwarePackVersionBranding spvrComposite, Version version, IMatchExpression<IInstallableUnit> environment, List<IRequirement> reqs) {
        InstallableUnitDescription iud = new InstallableUnitDescription();
        iud.setId(lineupId);
        iud.setProperty("org.eclipse.equinox.p2.name", spvrComposite.getTitle());
        iud.setProperty("org.eclipse.equinox.p2.type.group", "true");
        iud.setProperty("com.privavik.delivery.metadata.iu.type", "component.lineup");
        iud.setProperty("com.privavik.delivery.component", cpid);
        String description = spvrComposite.getDescription();
        if (description != null) {
            description = description.trim();
            if (description.length() > 0)
                iud.setProperty("org.eclipse.equinox.p2.description", description);
        }
        iud.setVersion(version);
        iud.setFilter(environment);
        List<IProvidedCapability> provides = new ArrayList<IProvidedCapability>();
        provides.add(MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", lineupId, version));
        //metadata capability for the component
        provides.add(MetadataFactory.createProvidedCapability("com.privavik.delivery.component", cpid, version));
        iud.addProvidedCapabilities(provides);
        // The update descriptor covers every lower version of the same ID, marking this lineup as
        // an update of older ones.
        iud.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(lineupId, new VersionRange(Version.emptyVersion, true, version, false), 1, null));
        iud.setSingleton(true);
        
        iud.setRequirements(reqs.toArray(new IRequirement[reqs.size()]));

        return MetadataFactory.createInstallableUnit(iud);
    }

    /**
     * E.g. component "tools" in package "p1" gives "component.p1.tools" followed by the arch
     * suffix.
     */
    private String getComponentIUId(String cpid, TargetPackageArchitectures arch) {
        return "component."+ resolution.getDeliveryPackage().getId() + "." + cpid + arch.getIUSuffix();
    }

    /**
     * Builds requirements in sorted unit order, so the order is the same for the same input. Each
     * is greedy with a maximum of one and a minimum of 0, i.e. optional, unless the unit is a
     * patch. depMatcher units get an exact range, others [version, MAX_VERSION]; e.g. an unpinned
     * 1.2.3 gives [1.2.3, MAX_VERSION].
     */
    private List<IRequirement> createRequirements(Set<IInstallableUnit> ius, Set<IInstallableUnit> depMatcher) {
        List<IRequirement> reqs = new ArrayList<IRequirement>();
        for (IInstallableUnit iu : new TreeSet<IInstallableUnit>(ius)) {
        	//hack to drop a requirement on leftover a.* IUs
            if(iu.getId().startsWith("a."))
                continue;
        
            boolean optional = ! (iu.unresolved() instanceof IInstallableUnitPatch);            
            VersionRange vr;
           if(depMatcher.contains(iu))
               vr = new VersionRange(iu.getVersion(), true, iu.getVersion(), true);
            else
                vr = new VersionRange(iu.getVersion(), true, Version.MAX_VERSION, true);
            IRequirement requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", iu.getId(), vr, iu.getFilter(), optional ? 0 : 1, 1, true);
            // A requirement the unit cannot satisfy itself is dropped with a warning instead of
            // being added.
            if(iu.satisfies(requirement))
                reqs.add(requirement);
            else
                Logger.getLogger(PackageResolutionService.class.getName()).log(Level.WARNING, "IU does not provide itself: "+ iu);
        }
        return reqs;
    }

    /**
     * Builds the qualifier from the content provider's version and the current time: 'c', the
     * major padded to 7 digits, then 'u' and the minor padded to 4 digits only when the minor is
     * non-zero, then 't' and a yyyyMMddHHmm timestamp. E.g. 3.2.0 gives "c0000003u0002t" plus
     * twelve digits, and 5.0.0 gives "c0000005t" plus twelve digits. Longer numbers are not
     * truncated.
     */
    protected String calculateVersionQualifier() {
    	IVersionedContentProvider provider = resolution.getDeliveryPackage().getContentProvider();
        org.osgi.framework.Version spcompositeversion = new org.osgi.framework.Version(provider.getVCVersion());
        StringBuffer qualifier = new StringBuffer("c");

        String vstr = String.valueOf(spcompositeversion.getMajor());
        for (int i = 0; i < 7 - vstr.length(); i++)
            qualifier.append('0');
        qualifier.append(vstr);

        if (spcompositeversion.getMinor() > 0) { // add minor if non-zero
            qualifier.append('u');
            vstr = String.valueOf(spcompositeversion.getMinor());
            for (int i = 0; i < 4 - vstr.length(); i++)
                qualifier.append('0');
            qualifier.append(vstr);
        }

        qualifier.append('t');
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        qualifier.append(dateFormat.format(new Date()));
        return qualifier.toString();
    }
 
    /**
     * The access policy's OS restriction maps to the osgi.os values linux, win32 and macosx; with
     * no restriction all three are allowed. A restriction with no flag set yields an empty set,
     * which filters out every architecture.
     */
    protected Set<String> calculateSupportedOSs() {
        AccessPolicy accessPolicy = resolution.getPackageDependencyProvider().getAccessPolicy(resolution.getDeliveryPackage().getPolicies().getAccessPolicy().getId());
        Set<String> oses = new HashSet<String>();
        if (accessPolicy.getRestrictOS() != null) {
            if (accessPolicy.getRestrictOS().hasLinux())
                oses.add("linux");
            if (accessPolicy.getRestrictOS().hasWindows())
                oses.add("win32");
            if (accessPolicy.getRestrictOS().hasMac())
                oses.add("macosx");
        } else {
            oses.add("linux");
            oses.add("win32");
            oses.add("macosx");
        }
        return oses;
    }

    /**
     * Creates the package lineup unit that requires the base bundles, adds the launch settings and
     * patch units through createEnvironmentalLaunchAndPatchIUs, and returns everything resolved
     * for this version and architecture. usedVersionsList ends up holding the unresolved forms of
     * all resolved units plus the generated units; the optional test resolution and the
     * preset-based original lineup are computed after the lineup exists.
     */
    protected PackageResolutionVersionArchitecture prepareResolution(String lineupName, String versionQualifier, Version version, TargetPackageArchitectures arch, PackageRequirementsVersion spvr, Set<IInstallableUnit> usedVersionLineup, Set<IInstallableUnit> bundleList, SortedSet<BundledDeliveryPackageVersionSoftware> extraSoftware, Map<String, IInstallableUnit> componentsLineup, Set<IInstallableUnit> depMatcher, List<DependencyGraphNode> dependencyGraph, Map<IInstallableUnit, List<IRequirementChange>> patchChanges) throws ProvisionException {

    	// E.g. "package.p1" followed by the arch suffix.
    	String id = lineupName + arch.getIUSuffix();
    	
        InstallableUnitDescription iud = new InstallableUnitDescription();
        iud.setId(id);
        iud.setProperty("org.eclipse.equinox.p2.name", resolution.getDeliveryPackage().getBranding().getTitle());
        iud.setProperty("org.eclipse.equinox.p2.type.group", "true");
        iud.setProperty("com.privavik.delivery.metadata.iu.type", "package.lineup");
        iud.setProperty("com.privavik.delivery.metadata.iu.package.type", "ide");
        iud.setVersion(version);

        String description = resolution.getDeliveryPackage().getBranding().getDescription();
        if (description != null) {
            description = description.trim();
            if (description.length() > 0)
                iud.setProperty("org.eclipse.equinox.p2.description", description);
        }

        List<IProvidedCapability> provides = new ArrayList<IProvidedCapability>();
        provides.add(MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", id, version));
                
        // Each component of the primary pack is advertised as a component capability, so component
        // lineups requiring one of these IDs are satisfied by the package lineup.
        DeliveryPackagePackRequirements reqMeta = resolution.getDeliveryPackage().getPrimaryPack().getRequirements();
        if(reqMeta != null){
	        SortedSet<IDValue> packComponents = reqMeta.getComponents();
	        if(packComponents!= null){
		        for (IDValue value : packComponents) {
		            provides.add(MetadataFactory.createProvidedCapability("com.privavik.delivery.component", value.getId(), version));
		        }
	        }
        }
        
        
        iud.addProvidedCapabilities(provides);
        // Same scheme as the component lineups: any lower version of this ID counts as updatable
        // to this one.
        iud.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, new VersionRange(Version.emptyVersion, true, version, false), 1, null));
        iud.setSingleton(true);
        
        // Collected in sorted order and in unresolved form; this list becomes the used version
        // lineup.
        List<IInstallableUnit> usedVersionsList = new ArrayList<>();
        for (IInstallableUnit iu : new TreeSet<IInstallableUnit>(usedVersionLineup)){
        	usedVersionsList.add(iu.unresolved());
        }
        
        List<IRequirement> reqs = new ArrayList<>();
        // Requirements on base bundles use a wider floor than createRequirements. E.g. an unpinned
        // 3.7.2.v1 gives [3.7.0, MAX_VERSION]; a pinned one gives [3.7.2.v1, 3.7.2.v1].
        for (IInstallableUnit iu : new TreeSet<IInstallableUnit>(bundleList)) {
        	IInstallableUnit resolvedIU = iu.unresolved();
        	if(iu.getId().startsWith("a.")) {
                continue;
            }
        	
            boolean optional = ! (resolvedIU instanceof IInstallableUnitPatch);                                
            VersionRange vr = null;
            if(depMatcher.contains(iu)) {
                vr = new VersionRange(iu.getVersion(), true, iu.getVersion(), true);
            } else {
            	//any version from the same major.minor upwards is accepted
                vr = new VersionRange(extractMajorMinor(iu.getVersion()), true, Version.MAX_VERSION, true);
            }

   
            IRequirement requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", iu.getId(), vr, iu.getFilter(), optional ? 0 : 1, 1, true);
            if(iu.satisfies(requirement)) {
                reqs.add(requirement);
            } else {
                Logger.getLogger(PackageResolutionService.class.getName()).log(Level.WARNING, "IU does not provide itself: "+ iu);
            }
                    
        }
        
       // Must run before the requirements are set on the description, because it appends the
       // launch settings and patch requirements to reqs and their units to usedVersionsList.
       createEnvironmentalLaunchAndPatchIUs(id, arch, reqs, usedVersionsList, patchChanges, spvr.getVersion(), spvr);
        
        iud.setRequirements(reqs.toArray(new IRequirement[reqs.size()]));
        IInstallableUnit lineup = MetadataFactory.createInstallableUnit(iud);
        // Added after creation so the lineup belongs both to the used versions and to the graph
        // walked by the original lineup traversal below.
        usedVersionsList.add(lineup); 
        dependencyGraph.add(new DependencyGraphNode(lineup));

        TreeSet<IInstallableUnit> sortedUsedVersionList = new TreeSet<IInstallableUnit>(usedVersionsList);
        
        // Test mode plans the lineup in a fresh profile with no repositories and only
        // usedVersionsList as extra units, showing whether the lineup can be satisfied from those
        // units alone. On failure every unit is printed and an error is recorded; the profile is
        // removed in finally.
        if (TEST_RESOLUTION) {
        	
        	Random random = new Random(System.currentTimeMillis());
        	
            IProfile profile = null;
            IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
            IPlanner planner = P2Provider.service(IPlanner.class);

            String profileId = "temp-profile-"+System.currentTimeMillis()+"-"+random.nextInt();

            Map<String, String> properties = new HashMap<String, String>();
            File folder = new File(System.getProperty("java.io.tmpdir"), profileId);
            String folderPath = folder.getAbsolutePath();
            properties.put("org.eclipse.equinox.p2.installFolder",folderPath);
            properties.put("org.eclipse.equinox.p2.environments","osgi.os="+arch.getOS()+",osgi.arch="+arch.getArch()+",osgi.ws="+arch.getWS());
            properties.put("org.eclipse.equinox.p2.nl", getDefaultNL());
            properties.put("org.eclipse.update.install.features","true");
            properties.put("org.eclipse.equinox.p2.cache", folderPath);
            properties.put("org.eclipse.equinox.p2.name", profileId);
            //need to flag as non roaming, otherwise we will place artifacts of the IDE into the user's .p2 folder
            properties.put("org.eclipse.equinox.p2.roaming", "false");

            // Unlike resolveRequirements there is no retry here; a failing addProfile propagates
            // to the caller.
            profile = registry.addProfile(profileId, properties);
            try {
            	IProfileChangeRequest req = planner.createChangeRequest(profile);
            	req.add(lineup);

            	ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
            	context.setMetadataRepositories(new URI[0]);
            	context.setArtifactRepositories(new URI[0]);
            	context.setExtraInstallableUnits(usedVersionsList);

            	IProvisioningPlan plan = planner
            			.getProvisioningPlan(req, context,
            					new NullProgressMonitor());

            	System.out.println(Arrays.asList(plan.getStatus().getChildren()));

            	if (plan.getStatus().isOK()) {

            		IQueryResult<IInstallableUnit> additions = plan.getAdditions().query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
            		Set<IInstallableUnit> ius = additions.toSet();

            		System.out.println();
            		System.out.println("POST-RESOLVED " + arch.getArch() + " :: " + ius.size() + " IUs");

            	} else {
            		for(IInstallableUnit iu : new TreeSet<IInstallableUnit>(usedVersionsList)){
            			System.out.println(iu);
            		}

            		resolution.getErrors().add(new MultiStatus("com.privavik.pulse.common.delivery.installer", 0, 
            				new IStatus[] {plan.getStatus()}, "Unable to resolve [" + resolution.getDeliveryPackage().getBranding().getTitle() + "]; post-resolution of requirements can not be satistifed", null));
            	}

            } finally {
            	registry.removeProfile(profileId);
            }
        }
        
        SortedSet<IInstallableUnit> originalCompositelineup = null; 
        
        // Only when users choose components: computes the lineup as first installed, starting from
        // the package lineup's requirements plus those of component lineups selected by presets,
        // and collecting every graph node that satisfies any of them. componentsLineup is non-null
        // here because resolveRequirements builds it under the same condition.
        if(resolution.getDeliveryPackage().hasUsersCanChooseComponents()) {
            originalCompositelineup = new TreeSet<IInstallableUnit>();
            Collection<IRequirement> baseComponentRequirements = new HashSet<IRequirement>();
            
            if(resolution.getDeliveryPackage().hasAllowComponentPresets()){
	            // Get components from presets.
	            SortedSet<String> preselectedComponents = getComponentsRequiredByPresets(spvr.getVersion());
	            if(!preselectedComponents.isEmpty()){
		            for (IInstallableUnit iu : componentsLineup.values()) {
		                String cpId = iu.getProperty("com.privavik.delivery.component");
		                if(preselectedComponents.contains(cpId)){
		                	originalCompositelineup.add(iu);
		                	baseComponentRequirements.addAll(iu.getRequirements());
		                }
		            }
	            }
            }
           
            baseComponentRequirements.addAll(lineup.getRequirements());
            for (DependencyGraphNode node : dependencyGraph) {
                if(node.satisfiesAny(baseComponentRequirements)) {
                    node.collect(originalCompositelineup, null);
                }
            }
        }
	
        // includesJVM is checked on the sorted list that includes the generated units;
        // createOptionalComponents returns null when there are no component lineups.
        return new PackageResolutionVersionArchitecture(spvr, arch, sortedUsedVersionList, lineup, extraSoftware, createOptionalComponents(componentsLineup, spvr, arch), originalCompositelineup, includesJVM(sortedUsedVersionList));
    }
    
    /**
     * True when any unit's configure instruction body contains "setVM".
     */
    private boolean includesJVM(SortedSet<IInstallableUnit> ius) {
        for(IInstallableUnit iu : ius) {
            if(hasTouchpointInstruction("configure", "setVM", iu)) {
                return true;
            }
        }
        return false;            
    }
    
    /**
     * Checks every touchpoint data block of the unit for an instruction of the given phase whose
     * body contains the substring; a unit without touchpoint data gives false.
     */
    private boolean hasTouchpointInstruction(String name, String substr, IInstallableUnit iu) {
        Collection<ITouchpointData> touchpointData = iu.getTouchpointData();
        if(touchpointData == null) {
            return false;
        }
        for (ITouchpointData iTouchpointData : touchpointData) {
            ITouchpointInstruction intruction = iTouchpointData.getInstruction(name);
            if(intruction != null) {
                String body = intruction.getBody();
                if(body != null && body.contains(substr)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Drops micro and qualifier through the OSGi parser; e.g. 3.7.2.v1 becomes 3.7.0.
     */
    private Version extractMajorMinor(Version v) {
        org.osgi.framework.Version norm = org.osgi.framework.Version.parseVersion(v.toString());
        return Version.parseVersion(norm.getMajor()+"."+norm.getMinor()+".0");
    }

    /**
     * Returns at once when dropins are enabled or no node ID contains the dropins substring.
     * Otherwise it removes those nodes from the graph and their units from ius, and for each
     * remaining node that referenced them records changes redirecting every requirement whose name
     * contains the substring to a requirement on org.eclipse.core.runtime;
     * createEnvironmentalLaunchAndPatchIUs later turns these into patch units.
     */
    private void excludeDropinsIfNeeded(
            List<DependencyGraphNode> dependencyGraph,
            Set<IInstallableUnit> ius,
            Map<IInstallableUnit, List<IRequirementChange>> patchChanges) {
        
        if(isDropinsEnabled()) {
            return;
        }
        
        Set<IInstallableUnit> dropInIUSet = new HashSet<IInstallableUnit>(); //IUs we are going to exclude
        Set<DependencyGraphNode> toRemove = new HashSet<DependencyGraphNode>(); //nodes we will drop from the graph

        for (DependencyGraphNode node : dependencyGraph) {
            String id = node.getIU().getId();
            
            if(id.indexOf(DROPINS_IU_ID_SUBSTRING) >= 0) {
                toRemove.add(node);
                dropInIUSet.add(node.getIU());
            }
        }
        
        if(toRemove.isEmpty()) {
            //no dropin bundles to process
            return;
        }
        
        // A null range and filter, neither optional nor multiple: any version of the core runtime
        // unit satisfies it.
        IRequirement coreRuntimeRequirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", "org.eclipse.core.runtime", null, null, false, false);
        //strip them from the graph
        dependencyGraph.removeAll(toRemove);
        //and the IU list
        ius.removeAll(dropInIUSet);

        for (DependencyGraphNode node : dependencyGraph) {
            if(node.removeReferences(dropInIUSet)) {
                // Keyed by the unresolved unit because the patch generated later is made
                // applicable to exactly this unit's ID and version.
                IInstallableUnit iu = node.getIU().unresolved();
             
                List<IRequirementChange> changes = new ArrayList<IRequirementChange>();
                Collection<IRequirement> requirements = iu.getRequirements();
                for (IRequirement requirement : requirements) {
                    if( requirement instanceof IRequiredCapability ) {
                        IRequiredCapability cap = (IRequiredCapability) requirement;
                        if( cap.getName().indexOf(DROPINS_IU_ID_SUBSTRING) >= 0) {
                            changes.add(MetadataFactory.createRequirementChange(requirement, coreRuntimeRequirement));
                        }
                    }
                }
                
                if(!changes.isEmpty()) {
                    patchChanges.put(iu, changes);
                }
            }
        }
        return;
    }

    /**
     * Dropins stay enabled unless a security policy is found for the package's policy ID and it
     * disallows end-user dropins; a null ID or an unknown policy leaves them enabled.
     */
    protected boolean isDropinsEnabled() {
        boolean enabled = true;
        String securityPolicyId = resolution.getDeliveryPackage().getPolicies().getSecurityPolicy().getId();

        if (securityPolicyId != null) {
        	
			SecurityPolicy policy = resolution.getPackageDependencyProvider()
					.getSecurityPolicy(securityPolicyId);
			if(policy != null) {
				if (!policy.hasEndUserFromDropins()) {
					enabled = false;
				}        
			}
        }
        return enabled;
    }

    /**
     * Collects the software IDs preselected by any preset of the pack version's optional software;
     * a missing binding, optional software reference or preset list gives an empty set, and null
     * IDs are skipped.
     */
    private SortedSet<String> getComponentsRequiredByPresets(SoftwarePackVersion spcv) {
    	SortedSet<String> result = new TreeSet<String>();
    	
        SoftwarePackVersionBindings bindings = spcv.getBindings();
        if (bindings == null)
            return result;

        IDValue oSoftware = bindings.getOptionalSoftware();
        if (oSoftware == null)
            return result;

        List<MPreset> presets = getOptionalSoftwarePresets(spcv, oSoftware);
        for (MPreset preset : presets) {
            SortedSet<MPresetSoftware> preselectedSoftware = preset.getSoftware();
            if (preselectedSoftware == null)
                continue;
            
            for (MPresetSoftware softwareType : preselectedSoftware) {
                String componentId = softwareType.getId();
                if (componentId == null)
                    continue;
                result.add(componentId);
            }
        }
        
    	return result;
    }

	/**
	 * Reads installer.xml under extensions/admin-console from the pack version's content; a
	 * missing file, a parse failure (reported to the error service), an unknown optional software
	 * ID or null presets all give an empty list.
	 */
	private List<MPreset> getOptionalSoftwarePresets(SoftwarePackVersion spcv, IDValue oSoftware) {
		File fullDefinition = spcv.getContentProvider().getFileFor("extensions/admin-console/installer.xml");
		if (!fullDefinition.isFile())
            return Collections.emptyList();

        ValidatedModelMarshaller marshaller = ValidatedModelMarshaller.getInstance();
        MInstallerDefinition definition;
        try {
            definition = marshaller.unmarshalDefinition(fullDefinition);
        } catch (Exception e) {
        	DeliveryErrorService.getDefault().handle(Status.ERROR, 0, "No valid installer definition found for pack version [" + spcv.getId() + "_" + spcv.getVersion() + "]", e);
            return Collections.emptyList();
        }

        MOptionalSoftware software = definition.getOptionalSoftwareByID(oSoftware.getId());
        if (software==null)
        	return Collections.emptyList();
        
        List<MPreset> result = software.getPresets();
        if (result==null)
        	return Collections.emptyList();
        
        return result;
	}

    /**
     * Describes each component lineup as a bundled component with its unit ID, version and
     * required component IDs, keyed and sorted by component ID. It applies the same skip rules as
     * createComponentIUs and returns null when there are no lineups.
     */
    private SortedMap<String, BundledDeliveryPackageComponent> createOptionalComponents(
            Map<String, IInstallableUnit> componentsLineup, 
            PackageRequirementsVersion spvr, 
            TargetPackageArchitectures arch) {
        
        if(componentsLineup == null || componentsLineup.isEmpty()) {
            return null;
        } 
        
        SoftwarePackVersion spv = spvr.getVersion();
        
        SortedMap<String, BundledDeliveryPackageComponent> optionalBundledComponents = 
            new TreeMap<String, BundledDeliveryPackageComponent>();
        
        for (Entry<String, IInstallableUnit> entry : componentsLineup.entrySet()) {
            String componentId = entry.getKey();
            
            SoftwarePackVersionComponent spvComponent = spv.getComponentByID(componentId);
            if(spvComponent == null){
            	//skipping components removed form pack versions
            	continue;
            }
            
            //skipping components that are not included in unified packs or not licensed
            if(MyEclipsePackVersionUtil.isUnified(spv) && 
            	(!MyEclipsePackVersionUtil.isComponentAvailableForTargetPlatform(spvComponent, arch.getOS(), arch.getArch()) ||
            	!MyEclipsePackVersionUtil.isComponentLicensedFor(spvComponent, resolution.getDeliveryPackage()))){
            	continue;
            }

            
            BundledDeliveryPackageComponent component = new BundledDeliveryPackageComponent();
            component.setId(componentId);
            IInstallableUnit iu = entry.getValue();
            component.setIuID(iu.getId());
            // The p2 version is converted to an OSGi framework version through its string form.
            component.setIuVersion(org.osgi.framework.Version.parseVersion(iu.getVersion().toString()));
            component.setRequiredComponents(selectRequiredComponentIDs(iu.getRequirements()));
            optionalBundledComponents.put(componentId, component);
        }

        return optionalBundledComponents;
    }

    /**
     * Keeps the names of required capabilities in the component namespace; returns null rather
     * than an empty set when there are no requirements or none match.
     */
    private SortedSet<String> selectRequiredComponentIDs(Collection<IRequirement> requirements) {
        if(requirements == null || requirements.isEmpty()) {
            return null;
        }
        
        SortedSet<String> set = new TreeSet<String>();
        for (IRequirement r : requirements) {
            if( !(r instanceof IRequiredCapability) ) {
                continue;
            }
                
            IRequiredCapability cap = (IRequiredCapability) r;
            String namespace = cap.getNamespace();
            if("com.privavik.delivery.component".equals(namespace)) {
                set.add(cap.getName());
            }
        }

        if(set.isEmpty()){
            return null;
        }

        return set;
    }
    

    /**
     * Builds the launch settings unit and the patch units for one architecture, appending their
     * requirements to requirements and their units to ius. Arguments and properties come from the
     * environmental policy for the OS scope, are adjusted for RCP and by the dependency provider,
     * and become configure and unconfigure instructions; matching instructions in existing units
     * are stripped through patches. The unit's version embeds a checksum of all inputs.
     */
    protected void createEnvironmentalLaunchAndPatchIUs(String id, TargetPackageArchitectures arch, List<IRequirement> requirements, Collection<IInstallableUnit> ius, Map<IInstallableUnit, List<IRequirementChange>> patchChanges,  SoftwarePackVersion packVersion,  PackageRequirementsVersion spvr) {
        OSScope osScope = OSScope.getScopeForOS(arch.getOS());
        
        DeliveryPackageLaunching launch = null;
        DeliveryPackageProperties properties = null;
        EnvironmentalPolicy envPolicy = getEnvironmentalPolicy(); 
        if(envPolicy != null) {
            launch = envPolicy.getLaunching();
            properties = envPolicy.getProperties();
        }
        
        List<DeliveryPackageArgument> argsList = (launch == null)? null : launch.getCommandLineArguments(osScope);
        
        List<DeliveryPackageArgument> vmArgsList = (launch == null)? null : launch.getVMArguments(osScope);
        SortedSet<DeliveryPackageProperty> propsSet = (properties == null)? null : properties.getProperties(osScope);
        
        if (argsList != null) {
        	// Works on copies, so the in-place edits below never alter the policy's own argument
        	// objects.
        	argsList = cleanArchArguments(arch, argsList);
		}
        
        if (vmArgsList != null) {
        	vmArgsList = cleanArchArguments(arch, vmArgsList);
		}
        // If the rcp configuration option is enabled, then configure the output IUs accordingly.
        if(resolution.getDeliveryPackage().isRCPProductEnabled() && 
        	resolution.getDeliveryPackage().getRCPProduct().getProductMode() == DeliveryPackageRCPProductMode.PACKAGE){
        	
        	// In PACKAGE mode the product, application and splash settings replace any policy
        	// values; the splash plugin is set both as a property and as the -showsplash argument.
        	DeliveryPackageRCPProduct rcpProduct = resolution.getDeliveryPackage().getRCPProduct();
        	// If the product id is set, replace it.
        	if(rcpProduct.hasProductID()){
        		propsSet = replacePropertyValue(propsSet, "eclipse.product", rcpProduct.getProductID());
        	}
        	// If the application id is set, replace it.
        	if(rcpProduct.hasApplicationID()){
        		propsSet = replacePropertyValue(propsSet, "eclipse.application", rcpProduct.getApplicationID());
        	}
        	// If the splash screen is set, replace it.
        	if(rcpProduct.hasSplashPlugin()){
        		propsSet = replacePropertyValue(propsSet, "osgi.splashPath", rcpProduct.getSplashPlugin());
        		argsList = replaceCommandLineFlagValue(argsList, "-showsplash", rcpProduct.getSplashPlugin());
        	}
        	
        }

		// If we are in RCP IDE mode then inject the bypass.workspace.ready preference
        if (resolution.getDeliveryPackage().isRCPProductEnabled()){
        	// RCP products receive bypass.workspace.ready=true in every product mode unless a
        	// property with that key is already present.
        	propsSet = setupBypassWorkspaceReadyForRCP(propsSet);
        }

        // Call the provider to allow for any last minute modifications.
        resolution.getPackageDependencyProvider().contributeToPackageRuntimeConfiguration(resolution.getDeliveryPackage(), argsList, vmArgsList, propsSet);
        
        // Computed after every modification, so the version changes whenever the units, arguments
        // or properties change, and identical inputs give the same version.
        String checksum = calculateChecksum(arch, ius, argsList, vmArgsList, propsSet);
        
        String postFix = arch.getOS() +"-"+ arch.getArch() + "-" + checksum;
        // E.g. "1.0.0.win32-x86_64-" followed by 32 hex digits.
        Version version = Version.parseVersion("1.0.0."+ postFix);

        
        InstallableUnitDescription iud;
        iud = new InstallableUnitDescription();
        // The parameter is reused: from here on id is the launch settings unit ID, e.g.
        // "package.p1<suffix>.ini.launchsettings".
        id = id +".ini.launchsettings";
        iud.setId(id);
        iud.setVersion(version);

        iud.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, new VersionRange(Version.emptyVersion, true, version, false), 0, null));

        IProvidedCapability provides[] = new IProvidedCapability[1];
        provides[0] = MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", id, version);
        iud.setCapabilities(provides);
        iud.setFilter("(osgi.os="+ arch.getOS()+")");
        iud.setSingleton(true);
        
        // Exact, greedy requirement filtered to the target OS, appended to the package lineup's
        // requirements.
        requirements.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", id, new VersionRange(version, true, version, true), "(osgi.os="+ arch.getOS()+")", false, false, true));

        // Only units already in ius at this point are examined; units added below, such as the
        // launch settings unit itself, are never patched.
        List<PatchableIU> patchable = findPatchableIUs(ius, postFix);
        
        iud.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.osgi", Version.parseVersion("1.0")));
        // Create the configure instructions

        StringBuffer configureInstruction = new StringBuffer();
        StringBuffer unconfigureInstruction = new StringBuffer();
                     
        // Set the command line on the IDE if there are any
        if (argsList != null) {
            for(DeliveryPackageArgument arg : argsList) {                
                String cleaned = arg.getArgument().trim();                
                configureInstruction.append("addProgramArg(programArg:"+ cleaned +");");
                unconfigureInstruction.append("removeProgramArg(programArg:"+ cleaned +");");

                // For flag arguments, instructions in other units that add or remove the same flag
                // are handed to removeExactAndFollowingUntil together with the generic
                // program-argument prefixes, so the flag is not configured twice.
                if(cleaned.startsWith("-")) {
	                for (PatchableIU patchableIU : patchable) {
	                    patchableIU.removeExactAndFollowingUntil("addProgramArg(programArg:"+ cleaned +")", "addProgramArg(programArg:", "addProgramArg(programArg:-", "removeProgramArg(programArg:"+ cleaned +")", "removeProgramArg(programArg:", "removeProgramArg(programArg:-");
	                }
                }
            }
        }
        
        // Set the VM args on the IDE if there are any
        if(vmArgsList != null) {
            for (DeliveryPackageArgument arg : vmArgsList) {
                String str = arg.getArgument().trim();
                configureInstruction.append("addJvmArg(jvmArg:"+ str +");");
                unconfigureInstruction.append("removeJvmArg(jvmArg:"+ str +");");
                
                // Arguments with a recognised prefix make patchable units remove their
                // instructions with that prefix, so a policy -Xmx2g, for example, leads to -Xmx
                // instructions being removed from the other units.
                String prefix = getDedupJvmArgPrefix(str); 
                if(prefix != null) {
                    for (PatchableIU iu : patchable) {
                        String prefixAdd = "addJvmArg(jvmArg:"+prefix;
                        String prefixRemove = "removeJvmArg(jvmArg:"+prefix;
                        iu.remove(prefixAdd, prefixRemove);                        
                    }
                }
            }
        }
        
        // Properties are written after the program and VM arguments.
        setWorkspaceConfiguration(propsSet, patchable, configureInstruction, unconfigureInstruction, packVersion);
                     
        for (PatchableIU piu : patchable) {
        	// Repository additions are removed from every patchable unit.
        	piu.remove("addRepository(", "removeRepository(");
		}
        
        //add support for missing dropins dir        
        if(!isDropinsEnabled()) {
            for (PatchableIU piu : patchable) {
                piu.remove("mkdir(path:${installFolder}/dropins", "mkdir(path:${installFolder}/dropins");
            }            
        } else {
            configureInstruction.append("mkdir(path:${installFolder}/dropins);");
        }
        
        // Pack versions paired with discovery 4.4.0 or later receive a configurator fragment unit,
        // added to ius and required by the package lineup.
        if(requiresEclipse44OrGreater(spvr)) {
            IInstallableUnit aboutDialogConfigurator = generateAboutDialogConfiguratorIU();
            ius.add(aboutDialogConfigurator);
            // A single version string makes a range with only a lower bound, so later versions of
            // the fragment also satisfy the requirement.
            VersionRange range = new VersionRange(aboutDialogConfigurator.getVersion().toString());
            IRequirement requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", aboutDialogConfigurator.getId(), range, null, false, false);
            requirements.add(requirement);
        }
        
        
        // Splash patching runs unless the package's disable-append-splash property is set to
        // "true".
        if(!
        		("true".equals(resolution.getDeliveryPackage().getProperty("com.privavik.secure.disable.append.splash.plugin.version")))
        		) {
        	for(PatchableIU patchableIU : patchable) {
        		patchableIU.patchSplash(ius);
        	}
        }
                                 
        // The TreeMap keeps the two instruction phases in a fixed order in the touchpoint data.
        Map<String, String> instructions = new TreeMap<String, String>();
        instructions.put("configure", configureInstruction.toString());
        instructions.put("unconfigure", unconfigureInstruction.toString());
        iud.addTouchpointData(MetadataFactory.createTouchpointData(instructions));
        
        IInstallableUnit contextIU = MetadataFactory.createInstallableUnit(iud);
        // Added before patch changes are generated, so generatePatchChanges sees the launch
        // settings unit among ius.
        ius.add(contextIU);
        
        // Only units whose instructions were actually changed contribute patch changes.
        for (PatchableIU iu : patchable) {
            if(iu.isUpdated()) {
                iu.generatePatchChanges(requirements, ius, patchChanges);
            }
        }

        // Each entry, from dropins exclusion or from patchable units, becomes a singleton patch
        // unit "deliverycenter.<id>.patch" at the launch settings version. It applies only to the
        // exact ID and version of the patched unit, whose presence is also its life cycle
        // condition, and the package lineup requires it at its exact version.
        for (Entry<IInstallableUnit, List<IRequirementChange>> e : patchChanges.entrySet()) {
            String patchIUId = "deliverycenter."+e.getKey().getId()+".patch";
            InstallableUnitPatchDescription iupd = new InstallableUnitPatchDescription();
            iupd.setId(patchIUId);
            iupd.setVersion(version);
                        
            IRequiredCapability apply = (IRequiredCapability) MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", e.getKey().getId(), new VersionRange(e.getKey().getVersion(), true, e.getKey().getVersion(), true), null, false, false);
            iupd.setApplicabilityScope(new IRequirement[][] {{apply}});
            iupd.setLifeCycle(MetadataFactory.createRequirement(apply.getNamespace(), apply.getName(), apply.getRange(), null, false, false, true));
            iupd.setProperty(IInstallableUnit.PROP_NAME, "Patch to "+ e.getKey().getId());
            iupd.setProperty(IInstallableUnit.PROP_PROVIDER, "Secure Delivery Center");
            iupd.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(patchIUId, new VersionRange(Version.parseVersion("0.0.0"), true, version, false), 0, null));
            iupd.setRequirementChanges(e.getValue().toArray(new IRequirementChange[e.getValue().size()]));
            
            IProvidedCapability pc = MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", patchIUId, version);
            iupd.setCapabilities(new IProvidedCapability[] {pc});
            iupd.setSingleton(true);
            IInstallableUnit iup = MetadataFactory.createInstallableUnit(iupd);
            ius.add(iup);
            requirements.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", patchIUId, new VersionRange(version, true, version, true), null, false, false));
        }
        
    }
    
	/**
	 * Builds a fragment attached to org.eclipse.update.configurator from a fixed version upward;
	 * on configure it sets org.eclipse.update.reconcile to false, sets start level 4 and marks the
	 * bundle started, and unconfigure clears these. Its ID and version are fixed, so repeated runs
	 * produce the same unit.
	 */
	private IInstallableUnit generateAboutDialogConfiguratorIU() {
		InstallableUnitFragmentDescription description = new InstallableUnitFragmentDescription();

		String id = "toolingstart.org.eclipse.update.configurator";
		description.setId(id);

		Version version = Version.parseVersion("4.4.0.I20140606-1215");
		description.setVersion(version);

		description.setSingleton(false);

		description.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, new VersionRange(Version.emptyVersion, true, version, false), 0, null));

		List<IRequirement> requirements = new ArrayList<IRequirement>();
		IRequirement host = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", "org.eclipse.update.configurator", new VersionRange("3.3.300.v20140518-1928"), null, false, false);
		requirements.add(host);
		host = MetadataFactory.createRequirement("osgi.bundle", "org.eclipse.update.configurator", new VersionRange("3.3.300.v20140518-1928"), null, false, false);
		requirements.add(host);
		// Optional requirement (min 0, max 1) on a bundle type capability in [1.0.0,2.0.0); the
		// same list also serves as the host condition.
		host = MetadataFactory.createRequirement("org.eclipse.equinox.p2.eclipse.type", "bundle", new VersionRange("[1.0.0,2.0.0)"), null, 0, 1, false);
		requirements.add(host);
		description.setHost(requirements.toArray(new IRequirement[requirements.size()]));

		description.setProperty("org.eclipse.equinox.p2.type.fragment", "true");

		IProvidedCapability capability = MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", id, version);
		description.setCapabilities(new IProvidedCapability[] { capability });
		description.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
		description.setTouchpointType(null);

		Map<String, String> data = new HashMap<String, String>();
		data.put("install", "installBundle(bundle:${artifact})");
		data.put("uninstall", "uninstallBundle(bundle:${artifact})");
		data.put("unconfigure", "setProgramProperty(propName:org.eclipse.update.reconcile, propValue:);setStartLevel(startLevel:-1);markStarted(started: false);");
		data.put("configure", "setProgramProperty(propName:org.eclipse.update.reconcile, propValue:false);setStartLevel(startLevel:4);markStarted(started: true);");
		description.addTouchpointData(MetadataFactory.createTouchpointData(data));

		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * True only when an auxiliary pack version with ID "eclipse-discovery" has version 4.4.0 or
	 * higher; e.g. 4.3.2 gives false and 4.4.0 gives true.
	 */
	private boolean requiresEclipse44OrGreater(PackageRequirementsVersion spvr) {
		if(spvr!=null && spvr.getAuxilliaryVersions()!=null){
			for(SoftwarePackVersion spv : spvr.getAuxilliaryVersions()) {
				if("eclipse-discovery".equals(spv.getId()) && org.osgi.framework.Version.parseVersion("4.4.0").compareTo(spv.getVersion()) <=0) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Returns copies holding only argument text and OS. An argument that starts with "(" and
     * contains ")" applies only to the architecture named inside: on x86_64, "(x86_64) -Xmx2g"
     * becomes "-Xmx2g" and "(x86) -Xmx1g" is dropped and logged; arguments without that prefix are
     * kept unchanged.
     */
    private List<DeliveryPackageArgument> cleanArchArguments(
            TargetPackageArchitectures arch,
            List<DeliveryPackageArgument> argsList) {
        
        List<DeliveryPackageArgument> cloned = new ArrayList<DeliveryPackageArgument>();
        for (DeliveryPackageArgument deliveryPackageArgument : argsList) {
            DeliveryPackageArgument copy = new DeliveryPackageArgument(); 
            copy.setArgument(deliveryPackageArgument.getArgument());
            copy.setOs(deliveryPackageArgument.getOs());
            cloned.add(copy);
        }
        
        
        // arguments prefixed with "(arch)" only apply to that architecture
        message: for(Iterator<DeliveryPackageArgument> it = cloned.iterator() ; it.hasNext() ; ) {
			DeliveryPackageArgument argument = it.next();
			String targetArch = arch.getArch();
			String message = argument.getArgument().trim();
			if(message.startsWith("(") && message.contains(")")){
				String remainder = message.substring(1);
				int offset = remainder.indexOf(')');
				if(targetArch.equals(remainder.substring(0, offset))){
					argument.setArgument(remainder.substring(offset+1).trim());
					continue message;
				}
				DeliveryLog.io().log(Level.INFO, MessageFormat.format("Argument [ {0} ] does not match with target architecture [ {1} ]", message, targetArch));
				it.remove();
			}
		}
        
        return cloned;
    }

	/**
	 * Adds bypass.workspace.ready=true unless a property with that key exists; a null set is
	 * replaced by a new sorted set, so callers must use the returned set.
	 */
	protected SortedSet<DeliveryPackageProperty> setupBypassWorkspaceReadyForRCP(
			SortedSet<DeliveryPackageProperty> set) {
		// Look for a bypass workspace option. If it exists, then skip.
		boolean present = false;
		property: if(set!= null){
			for(Iterator<DeliveryPackageProperty> it = set.iterator(); it.hasNext();){
				if(it.next().getKey().equals("bypass.workspace.ready")){
					present=true;
					break property;
				}
			}
		}else{
			set = new TreeSet<DeliveryPackageProperty>();
		}
		if(!present){
			DeliveryPackageProperty property = new DeliveryPackageProperty();
			property.setKey("bypass.workspace.ready");
			property.setValue("true");
			set.add(property);
		}
		return set;
	}
    
	/**
	 * Removes every occurrence of the flag, compared case-insensitively, plus the following
	 * argument when it does not start with "-", then appends the flag and the new value. E.g.
	 * [-showsplash, old, -clean] with value new becomes [-clean, -showsplash, new]. A null list
	 * yields a new two-element list.
	 */
	protected List<DeliveryPackageArgument> replaceCommandLineFlagValue(List<DeliveryPackageArgument> launchArguments, String flag, String value){
		if(launchArguments!=null){
			boolean containsOption = false;
			for(Iterator<DeliveryPackageArgument> it = launchArguments.iterator(); it.hasNext();){
				DeliveryPackageArgument item = it.next();
				// Check if it is a parameter option. If it is, assume the next parameter is the parameters value.
				if(containsOption){
					if(!item.getArgument().startsWith("-")){
						it.remove();
					}
					containsOption=false;
				}
				// Check if it is the flag that needs to be replaced.
				if(item.getArgument().equalsIgnoreCase(flag)){
					it.remove();
					containsOption = true;
				}
			}
		}else{
			launchArguments = new ArrayList<DeliveryPackageArgument>();
		}
		DeliveryPackageArgument flagArg = new DeliveryPackageArgument();
		flagArg.setArgument(flag);
		launchArguments.add(flagArg);
		DeliveryPackageArgument valueArg = new DeliveryPackageArgument();
		valueArg.setArgument(value);
		launchArguments.add(valueArg);
		return launchArguments;
	}

	/**
	 * Removes all properties with the key and adds one carrying the new value; a null set is
	 * replaced, so the returned set must be used.
	 */
	protected SortedSet<DeliveryPackageProperty> replacePropertyValue(
			SortedSet<DeliveryPackageProperty> propsSet,
			String key,
			String value) {
		
		propsSet = removePropertiesForKey(propsSet, key);
		
		DeliveryPackageProperty property = new DeliveryPackageProperty();
		property.setKey(key);
		property.setValue(value);
		propsSet.add(property);
		
		return propsSet;
		
	}

	/**
	 * Deletes through the iterator so removal while scanning is allowed; a null set is replaced by
	 * an empty sorted set.
	 */
	protected SortedSet<DeliveryPackageProperty> removePropertiesForKey(
			SortedSet<DeliveryPackageProperty> propsSet, String key) {
		
		if(propsSet != null){
			// Remove any other property with that key.
			for(Iterator<DeliveryPackageProperty> it = propsSet.iterator(); it.hasNext();){
				if(it.next().getKey().equals(key)){
					it.remove();
				}
			}
		}else{
			propsSet = new TreeSet<DeliveryPackageProperty>();
		}
		return propsSet;
	}    

	protected void setWorkspaceConfiguration(
			SortedSet<DeliveryPackageProperty> propsSet,
			List<PatchableIU> patchable, StringBuffer configureInstruction,
			StringBuffer unconfigureInstruction, SoftwarePackVersion packVersion) {
		
    	boolean containsDefaultWorkspace = false;
    	
        TreeMap<String, String> injectConfigIni = new TreeMap<String,String>();
        if(packVersion!=null && packVersion.getParameters() != null){
        	Set<Entry<String, String>> entrySet = packVersion.getParameters().entrySet();
        	for (Entry<String, String> parameter : entrySet) {
        		if(parameter.getKey().startsWith(INJECT_CONFIG_INI)){
        			injectConfigIni.put(parameter.getKey().substring(INJECT_CONFIG_INI.length()).trim(), parameter.getValue().trim());
        		}
			}
        }
    	
        //this must come after the args are set on the program so that it overrides
		if(propsSet!=null){
	        for(DeliveryPackageProperty prop : propsSet) {
				String key = prop.getKey().trim();
	        	// A policy property with the same key takes precedence over an injected pack
	        	// parameter.
	        	injectConfigIni.remove(key);
				if("osgi.instance.area.default".equals(key)){
					containsDefaultWorkspace = true;
				}
				setProperty(patchable, configureInstruction, unconfigureInstruction, key, prop.getValue().trim());
	        }
		}
        
        if(!containsDefaultWorkspace){
            setProperty(patchable,configureInstruction, unconfigureInstruction, "osgi.instance.area.default","@user.home/Workspaces/" + sanitizeTitle(resolution.getDeliveryPackage().getBranding().getTitle()));
        }
        
		for (Entry<String, String> parameter : injectConfigIni.entrySet()) {
            setProperty(patchable,configureInstruction, unconfigureInstruction, parameter.getKey(), parameter.getValue());
		}
	}

	/**
	 * MD5 over the OS name, each unit's string form in sorted order, and the string forms of the
	 * arguments, VM arguments and properties when present. Sorting makes the digest independent of
	 * collection order; the result is 32 lowercase hex digits.
	 */
	protected String calculateChecksum(TargetPackageArchitectures arch, Collection<IInstallableUnit> ius,
                                       List<DeliveryPackageArgument> argsList,
                                       List<DeliveryPackageArgument> vmArgsList,
                                       SortedSet<DeliveryPackageProperty> propsSet) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not retrieve MD5 algorithm", e);
        }
        byte[] target;

        digest.update(arch.getOS().getBytes());
        SortedSet<IInstallableUnit> sortedIUs = new TreeSet<IInstallableUnit>(ius);
        for (IInstallableUnit iInstallableUnit : sortedIUs) {
            digest.update(iInstallableUnit.toString().getBytes());
        }
        if(argsList != null)
            digest.update(argsList.toString().getBytes());
        if(vmArgsList != null)
            digest.update(vmArgsList.toString().getBytes());
        if(propsSet != null)
            digest.update(propsSet.toString().getBytes());
        target = digest.digest();
        return convertToHex(target);
    }

    /**
     * Writes each byte as two lowercase hex digits, high half first; e.g. bytes {0x0A, 0xFF} give
     * "0aff". Null input gives null.
     */
    public static String convertToHex(byte[] data) {
        if(data == null) {
            return null;
        }
        
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking after the unsigned shift keeps only four bits, so a negative byte such as
            // 0xFF yields 15 rather than a sign-extended value.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs exactly twice: once for the high half and, after halfbyte is reloaded
            // with the low four bits, once for the low half.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    /**
     * Keeps letters, digits, '-', '_' and spaces from the trimmed title and drops everything else;
     * e.g. "My IDE (2.0)!" becomes "My IDE 20".
     */
    protected String sanitizeTitle(String title) {
        StringBuffer buf = new StringBuffer();
        for (char character : title.trim().toCharArray()) {
            if(Character.isLetterOrDigit(character) || character == '-' || character == '_' || character == ' ') {
                buf.append(character);
            }
        }
        return buf.toString();
    }
    
    /**
     * Appends a set instruction to configure and a set-to-empty instruction to unconfigure, then
     * asks each patchable unit to remove its own instructions for the same key in any of the five
     * property-setting forms, so only the launch settings unit sets it.
     */
    protected void setProperty(List<PatchableIU> patchable, StringBuffer configureInstruction, StringBuffer unconfigureInstruction,String key, String value) {
        configureInstruction.append("setProgramProperty(propName:"+ key +",propValue:" + value +");");
        unconfigureInstruction.append("setProgramProperty(propName:"+ key +",propValue:);");
        for (PatchableIU iu : patchable) {
            iu.remove("setProgramProperty(propName:"+ key +",", "setProgramProperty(propName:"+ key +",");
            iu.remove("setFrameworkDependentProperty(propName:"+ key +",", "setFrameworkDependentProperty(propName:"+ key +",");
            iu.remove("setFrameworkIndependentProperty(propName:"+ key +",", "setFrameworkIndependentProperty(propName:"+ key +",");
            iu.remove("setFwDependentProp(propName:"+ key +",", "setFwDependentProp(propName:"+ key +",");
            iu.remove("setFwIndependentProp(propName:"+ key +",", "setFwIndependentProp(propName:"+ key +",");
        }
    }

    /**
     * Returns the part of a JVM argument that identifies its setting: "-XX:MaxHeapFreeRatio=70"
     * gives "-XX:MaxHeapFreeRatio=", "-Dfoo=bar" gives "-Dfoo=", "-Xmx2g" gives "-Xmx". A -XX: or
     * -D argument without '=', such as "-XX:+UseG1GC", and any other argument give null, so no
     * other unit's argument is removed for it.
     */
    protected String getDedupJvmArgPrefix(String str) {
        if (str.startsWith("-XX:")) {
            int offset = str.indexOf('=');
            if (offset == -1)
                return null;
            return str.substring(0, offset + 1); // include the '='
        }
        if (str.startsWith("-D")) {
            int offset = str.indexOf('=');
            if (offset == -1)
                return null; 
            return str.substring(0, offset + 1); // include the '='
        }
        if (str.startsWith("-Xmx")) {
            return "-Xmx";
        }
        if (str.startsWith("-Xms")) {
            return "-Xms";
        }
        if (str.startsWith("-Xmm")) {
            return "-Xmm";
        }
        return null;
    }
    
    /**
     * Wraps units whose touchpoint data contains a configure or unconfigure instruction; a unit
     * with a touchpoint type other than "null" or the OSGi touchpoint is skipped, while a unit
     * with no type is accepted. The second argument goes to each PatchableIU unchanged; the caller
     * supplies the os-arch-checksum postfix.
     */
    protected List<PatchableIU> findPatchableIUs(Collection<IInstallableUnit> ius, String os) {
        List<PatchableIU> patchableIUs = new ArrayList<PatchableIU>();
        for (IInstallableUnit iu : ius) {
            if(iu.getTouchpointType() != null) {
                String type = iu.getTouchpointType().getId();
                if(type == null || !("null".equals(type) || "org.eclipse.equinox.p2.osgi".equals(type)) ) {
                    continue;
                }
            }
            
            if(iu.getTouchpointData() == null || iu.getTouchpointData().isEmpty()) {
                continue;
            }
            
            Collection<ITouchpointData> data = iu.getTouchpointData();
            for (ITouchpointData iTouchpointData : data) {
                Map<String, ITouchpointInstruction> instructions = iTouchpointData.getInstructions();
                if(instructions.containsKey("configure") || instructions.containsKey("unconfigure")) {
                    patchableIUs.add(new PatchableIU(iu, os));
                    break;
                }
                
            }
        }

        return patchableIUs;
    }

    /**
     * Null when the package names no environmental policy; otherwise whatever the provider returns
     * for its ID.
     */
    protected EnvironmentalPolicy getEnvironmentalPolicy() {
        IDValue environmentalPolicyId = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
        if(environmentalPolicyId == null) {
            return null;
        } else {
            return resolution.getPackageDependencyProvider().getEnvironmentalPolicy(environmentalPolicyId.getId());
        }
    }

    /**
     * Falls back to an empty locale when the environment service is unavailable.
     */
    public String getDefaultNL() {
        if(getEnvironmentInfo() != null){
        	return info.getNL();
        }else{
        	return "";
        }
    }
    
    /**
     * Fetches the environment service on first use and caches it in the static field for all
     * instances.
     */
    static protected EnvironmentInfo getEnvironmentInfo(){
        if(info == null){
        	info = P2Provider.service(EnvironmentInfo.class);
        }
        return info; 
    }
    
    /**
     * Builds a bare unit whose osgi.ws, osgi.os and osgi.arch properties let requirement filters
     * such as "(osgi.os=win32)" be evaluated against a chosen target instead of the running
     * platform.
     */
    public static IInstallableUnit contextIU(String ws, String os,String arch) {
        InstallableUnit iu = new InstallableUnit();
        iu.setId("org.eclipse.equinox.p2.context.iu");
        iu.setProperty("osgi.ws", ws);
        iu.setProperty("osgi.os", os);
        iu.setProperty("osgi.arch", arch);
        return iu;
    }
}
