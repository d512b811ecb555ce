/*
 * Checks whether a realm's blueprints and software can be resolved by the p2 planner against the
 * update sites they name, and prints a dependency report for a single blueprint. Each check builds
 * a synthetic group installable unit whose requirements come from the blueprint's or software's
 * capabilities. It pairs that unit with a provisioning context of normalized repository URIs and a
 * newly registered temporary profile, then asks IPlanner for a plan; a status that is not OK
 * becomes a CoreException. Hostname replacements read from realm properties are installed in
 * HostnameReplacementServices by verifyCatalog and verifyBlueprint before resolving, and
 * getNormalizedURI applies them. Launcher resolution instead reads its repositories and base unit
 * ids from indexed system-override properties.
 */
package com.privavik.pulse2.tools.catalog;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.ImpliedSoftware;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Stateless apart from the lazily cached EnvironmentInfo, so one instance can run several
 * verifications in turn.
 */
public class CatalogVerifier {
	public CatalogVerifier() throws Exception {
		
		/* 
		 * Reduce logging - it's too noisy
		 */
		Logger.getLogger("com.oaklandsw.http").setLevel(Level.SEVERE); //$NON-NLS-1$
		// Level changes apply to the process-wide named loggers, not just to this instance.
		Logger.getLogger("org.eclipse.equinox.internal.p2.artifact.repository").setLevel(Level.WARNING); //$NON-NLS-1$
		Logger.getLogger("com.privavik.pulse2.common.p2").setLevel(Level.WARNING); //$NON-NLS-1$
		Logger.getLogger("com.privavik.pulse2.client.updatesite").setLevel(Level.WARNING); //$NON-NLS-1$
		Logger.getLogger("org.eclipse.equinox.p2.metadata").setLevel(Level.SEVERE); //$NON-NLS-1$
	}
	
	/**
	 * Validates each blueprint, then each non-group software item against base. Every failure is
	 * caught per item, its stack trace written to out and recorded, so one bad item does not stop
	 * the run. Progress advances one unit per item.
	 */
	public void verifyCatalog(Realm realm, AbstractRealmBlueprint base, PrintWriter out, IProgressMonitor monitor) {

		// Errors are kept in title order, compared case-insensitively, with id as a tie-breaker.
		// Two entries with the same title and id collapse into one key.
		Map<RealmBlueprint, Throwable> fBlueprintCatalogErrors = new TreeMap<RealmBlueprint, Throwable>(new Comparator<RealmBlueprint>() {
			public int compare(RealmBlueprint a, RealmBlueprint b) {
				int result = compareWithNulls(a.getTitle(), b.getTitle());
				if (result != 0) {
					return result;
				}
				return a.getId() - b.getId();
			}			
		});
		
		Map<RealmSoftware, Throwable> fSoftwareCatalogErrors = new TreeMap<RealmSoftware, Throwable>(new Comparator<RealmSoftware>() {
			public int compare(RealmSoftware a, RealmSoftware b) {
				int result = compareWithNulls(a.getTitle(), b.getTitle());
				if (result != 0) {
					return result;
				}
				return a.getId() - b.getId();
			}			
		});		

		// The sorted set fixes the validation order. For example, "alpha" is validated before
		// "Beta", and a null title sorts before any non-null title.
		Set<RealmBlueprint> fBlueprintsToValidate = new TreeSet<RealmBlueprint>(new Comparator<RealmBlueprint>() {
			public int compare(RealmBlueprint a, RealmBlueprint b) {
				int result = compareWithNulls(a.getTitle(), b.getTitle());
				if (result != 0) {
					return result;
				}
				return a.getId() - b.getId();
			}			
		});
		fBlueprintsToValidate.addAll(realm.getBlueprints());

		Set<RealmSoftware> fSoftwareToValidate = new TreeSet<RealmSoftware>(new Comparator<RealmSoftware>() {
			public int compare(RealmSoftware a, RealmSoftware b) {
				int result = compareWithNulls(a.getTitle(), b.getTitle());
				if (result != 0) {
					return result;
				}
				return a.getId() - b.getId();
			}			
		});
		// Catalog groups are not validated on their own.
		for (RealmSoftware touple : realm.getSoftware()) {
			if (!touple.isCatalogGroup()) {
				fSoftwareToValidate.add(touple);
			}
		}
		
		// Must run before any resolution, because getNormalizedURI rewrites hosts using whatever
		// mapping is currently installed.
		HostnameReplacementServices.setHostnamesToReplace(getHostnamesToReplace(realm));
		
		// Total work is the blueprint count plus the software count, matching the single worked(1)
		// after each item.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Verifying Software and Blueprints", fBlueprintsToValidate.size() + fSoftwareToValidate.size());
		try
        {
			for (RealmBlueprint fBlueprint : fBlueprintsToValidate){
				try {
					out.println("-----------------------------------------------------------------------------"); //$NON-NLS-1$
					out.println("validating " + fBlueprint.getTitle()); //$NON-NLS-1$
					// Null remappings and environments mean the blueprint resolves against its
					// realm and blueprint sites as given, on the running platform's default
					// environment.
					resolveBlueprint(fBlueprint, null, null);
					out.println("  validated ok"); //$NON-NLS-1$
					out.println();
				} catch (Exception e) {			
					e.printStackTrace(out);
					fBlueprintCatalogErrors.put(fBlueprint, e);
					out.println();
				}
				out.flush();
				subMonitor.worked(1);
			}
			
			// base is only dereferenced when there is software to validate, so the header and
			// validateSoftware are the only places it must be non-null.
			if (!fSoftwareToValidate.isEmpty()) {
				out.println("-----------------------------------------------------------------------------"); //$NON-NLS-1$
				out.println("using " + base.getTitle() + " as the base blueprint for software validation"); //$NON-NLS-1$ //$NON-NLS-2$
				out.println();
			}
			
			for (RealmSoftware fSoftware : fSoftwareToValidate){
				try {
					out.println("-----------------------------------------------------------------------------"); //$NON-NLS-1$
					out.println("validating " + fSoftware.getTitle()); //$NON-NLS-1$
					validateSoftware(fSoftware, base);
					out.println("  validated ok"); //$NON-NLS-1$
					out.println();
				} catch (Throwable e) {
					e.printStackTrace(out);
					fSoftwareCatalogErrors.put(fSoftware, e);
					out.println();
				}
				out.flush();
				subMonitor.worked(1);
			}
        } finally {
            subMonitor.done();
        }
		
		// The summary goes to standard output rather than to out, which holds the per-item
		// details.
		System.out.println("Found " + fBlueprintCatalogErrors.size() + " blueprints and " + fSoftwareCatalogErrors.size() + " software with errors; check log for details"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	 /**
     * Gets mapping of hostname that may need to be replaced when downloading.
     * 
     * @return old name -> new name map
     */
    public Map<String, String> getHostnamesToReplace(Realm fRealm) {
        // All lookups below resolve in the realm's property scope.
        RealmScope newScope = new RealmScope(fRealm);
        
        Map<String, String> result = new HashMap<String, String>();

        /*
         * set up hostname mapping
         */
        String mappings = PropertyServices.
            getProperty("com.privavik.pulse.installer.hostname.mappings", newScope, null); //$NON-NLS-1$
        // The mappings property is a comma-separated list of ids. For "a,b", the code reads
        // source.a with destination.a, then source.b with destination.b. The ids are not trimmed,
        // so a space after a comma becomes part of the key.
        if (mappings != null) {
            for (String id : mappings.split(",")) { //$NON-NLS-1$
                String nameKey = 
                    "com.privavik.pulse.installer.hostname.mapping.source." + id; //$NON-NLS-1$
                String name = PropertyServices.getProperty(
                        nameKey, newScope, null);
                // A missing source or destination is only logged, and that pair is then left out
                // of the result.
                if (name == null) {
                    Logger logger = Logger.getLogger(CatalogVerifier.class.getName());
                    logger.log(Level.SEVERE, 
                            "Hostname mapping source property {0} could not be found.", 
                            nameKey);
                }
                
                String replacementKey = 
                    "com.privavik.pulse.installer.hostname.mapping.destination." + id; //$NON-NLS-1$
                String replacement = PropertyServices.getProperty(
                        replacementKey, newScope, null);
                if (replacement == null) {
                    Logger logger = Logger.getLogger(CatalogVerifier.class.getName());
                    logger.log(Level.SEVERE, 
                            "Hostname mapping destination property {0} could not be found.", 
                            replacementKey);
                }

                // A later id with the same source name overwrites an earlier pair in the HashMap.
                if (name != null && replacement != null) {
                    result.put(name, replacement);
                }
            }
        }
        return result;
    }
    
    /**
     * Orders case-insensitively and places null before any string, with two nulls treated as
     * equal. For example, (null, "x") gives -1, ("x", null) gives 1, and ("a", "A") gives 0.
     */
    protected int compareWithNulls(String a, String b) {
		if (a != null && b != null) {
			return a.compareToIgnoreCase(b);
		}
		
		if (a != null) {
			return 1;
		}

		if (b != null) {
			return -1;
		}

		return 0;
	}

	/**
	 * Resolves the software's requirements together with the full requirements of base, using a
	 * context built from realm, base, software and implied-software sites. The planner's status is
	 * thrown as a CoreException when it is not OK.
	 */
	private void validateSoftware(RealmSoftware fSoftware, AbstractRealmBlueprint base) throws Exception {
		IInstallableUnit iu = createIUForSoftware(fSoftware, base);
		ProvisioningContext provisioningContext = createProvisioningContext(fSoftware, base);
		// Null environments selects the default os/ws/arch of the running platform.
		IProfile fTemporaryProfile = createTemporaryProfile(null);
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(fTemporaryProfile);
		request.add(iu);
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProvisioningPlan p = planner.getProvisioningPlan(request, provisioningContext, new NullProgressMonitor());
		
		IStatus s = p.getStatus();
		if (!s.isOK()) {
			throw new CoreException(s);
		};
	}
	
		/**
		 * Convenience overload with no additional software.
		 */
		public BlueprintResolution resolveBlueprint(AbstractRealmBlueprint blueprint, Map<URI, URI> remappings, String environments) throws Exception{
			return resolveBlueprint(blueprint, remappings, environments, null);
		}
	
		/**
		 * Convenience overload that supplies a NullProgressMonitor, which the five-argument
		 * version requires.
		 */
		public BlueprintResolution resolveBlueprint(AbstractRealmBlueprint blueprint, Map<URI, URI> remappings, String environments, Set<RealmSoftware> additionalSoftware) throws Exception{
			return resolveBlueprint(blueprint, remappings, environments, additionalSoftware, new NullProgressMonitor());
		}
		
		/**
		 * Returns the plan's operands together with the context used. monitor must be non-null,
		 * because done() is called on it directly as well as through the SubMonitor.
		 */
		public BlueprintResolution resolveBlueprint(AbstractRealmBlueprint blueprint, Map<URI, URI> remappings, String environments, Set<RealmSoftware> additionalSoftware, IProgressMonitor monitor) throws Exception{
			SubMonitor submonitor = SubMonitor.convert(monitor);
			try {
				// Of 100 units, 5 each go to building the unit, the context and the profile, and
				// 85 go to the planner.
				submonitor.beginTask("Resolving " + blueprint.getTitle(), 100);
				IInstallableUnit iu = createIUForBlueprint(blueprint, additionalSoftware);
				submonitor.worked(5);
				ProvisioningContext provisioningContext = createProvisioningContext(blueprint, additionalSoftware, remappings);
				submonitor.worked(5);
				IProfile fTemporaryProfile = createTemporaryProfile(environments);
				submonitor.worked(5);
				IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(fTemporaryProfile);
				request.add(iu);
				IPlanner planner = P2Provider.service(IPlanner.class);
				IProvisioningPlan result = planner.getProvisioningPlan(request, provisioningContext, submonitor.newChild(85));
				
				// Operands are only reachable on the internal ProvisioningPlan class. Any other
				// plan type is reported through a CoreException carrying its status, even an OK
				// one.
				ProvisioningPlan resultPlan = null;
				if (result instanceof ProvisioningPlan) {
					resultPlan = (ProvisioningPlan) result;
				}
				
				if (result.getStatus().isOK() && resultPlan != null) {
					return new BlueprintResolution(resultPlan.getOperands(), provisioningContext);
				} else {
					throw new CoreException(result.getStatus());
				}
			} finally {
				submonitor.done();
				monitor.done();
			}
		}
		
	/**
	 * Resolves the base launcher units listed in system-override properties. No progress is
	 * reported, and the hostname mapping applied is whichever one was installed most recently.
	 */
	public BlueprintResolution resolveLauncher(Map<URI, URI> remappings, String environments) throws Exception{		
		
		IInstallableUnit iu = createIUForLauncher();
		ProvisioningContext provisioningContext = createProvisioningContextForLauncher(remappings);
		IProfile launcherProfile = createTemporaryProfile(environments);
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(launcherProfile);
		request.add(iu);
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProvisioningPlan result = planner.getProvisioningPlan(request, provisioningContext, new NullProgressMonitor());
		
		ProvisioningPlan resultPlan = null;
		if (result instanceof ProvisioningPlan) {
			resultPlan = (ProvisioningPlan) result;
		}
		
		if (result.getStatus().isOK() && resultPlan != null) {
			return new BlueprintResolution(resultPlan.getOperands(), provisioningContext);
		} else {
			throw new CoreException(result.getStatus());
		}
	}
		
		/**
		 * Normalizes, applies an exact-key remapping, and replaces the host; then it remaps and
		 * replaces the host once more. For example, A normalizes to A'; if remappings maps A' to
		 * B, B's host is replaced to give C; if C is also a key it becomes D, and D's host is
		 * replaced. Remapping keys must therefore be in normalized form to match.
		 */
		private URI getNormalizedURI(URI uri, Map<URI, URI> remappings) {
			URI normalized = PulseURIUtil.normalize(uri);
			if (remappings != null && remappings.keySet().contains(normalized)) {
				normalized = remappings.get(normalized);
			}
			URI hostnameFixed = HostnameReplacementServices.replaceHostnameIfNeeded(normalized);
			if (remappings != null && remappings.keySet().contains(hostnameFixed)) {
				hostnameFixed = remappings.get(hostnameFixed);
			}			
			return HostnameReplacementServices.replaceHostnameIfNeeded(hostnameFixed);
		}
		
		/**
		 * Unions the realm's sites (which may be null), the blueprint's sites (which must not be
		 * null) and the extra sites of each additional software item. Sites of software that those
		 * items imply are not added here. The HashSet removes duplicates after normalization but
		 * gives no stable repository order.
		 */
		private ProvisioningContext createProvisioningContext(AbstractRealmBlueprint base, Set<RealmSoftware> additionalSoftware, Map<URI, URI> remappings) throws Exception {
			Set<URI> uriList = new HashSet<URI>();
			
			if (base.getRealm().getUpdateSiteURIs() != null) {
				for (URI u : base.getRealm().getUpdateSiteURIs()) {
					uriList.add(getNormalizedURI(u, remappings));
				}
			}
			
			for (URI u : base.getUpdateSiteURIs()) {
				uriList.add(getNormalizedURI(u, remappings));
			}
			
			if (additionalSoftware != null) {
				for (RealmSoftware s : additionalSoftware) {
					if (s.getAdditionalUpdateSites() != null) {
						for (RealmUpdateSite site : s.getAdditionalUpdateSites().getUpdateSites()) {
							uriList.add(getNormalizedURI(site.getUpdateSite().getURI(), remappings));
						}
					}
				}
			}
			
			ProvisioningContext provisioningContext = new ProvisioningContext(P2Provider.getAgent());
			// The same URI list serves as both metadata and artifact repositories.
			provisioningContext.setMetadataRepositories(uriList.toArray(new URI[uriList.size()]));
			provisioningContext.setArtifactRepositories(uriList.toArray(new URI[uriList.size()]));
			return provisioningContext;
		}
		
		/**
		 * Merges the configured metadata and artifact repository lists and uses the merged set for
		 * both roles. A URI listed in both is kept once.
		 */
		private ProvisioningContext createProvisioningContextForLauncher(Map<URI, URI> remappings) throws Exception {
			Set<URI> uriList = new HashSet<URI>();
			
			URI[] metaArgs = asURIs(args("com.privavik.pulse.installer.definition.metadata.repositories")); //$NON-NLS-1$
			URI[] artifactArgs = asURIs(args("com.privavik.pulse.installer.definition.artifact.repositories")); //$NON-NLS-1$
			
			Set<URI> all = new HashSet<URI>();
			all.addAll(Arrays.asList(metaArgs));
			all.addAll(Arrays.asList(artifactArgs));
			
			for (URI u : all) {
				uriList.add(getNormalizedURI(u, remappings));
			}
			
			
			ProvisioningContext provisioningContext = new ProvisioningContext(P2Provider.getAgent());
			provisioningContext.setMetadataRepositories(uriList.toArray(new URI[uriList.size()]));
			provisioningContext.setArtifactRepositories(uriList.toArray(new URI[uriList.size()]));
			return provisioningContext;
		}
		
		/**
		 * The first malformed entry aborts the conversion with URISyntaxException.
		 */
		private URI[] asURIs(String[] args) throws URISyntaxException {
			URI[] uris = new URI[args.length];

			for (int i = 0; i < args.length; ++i) {
				uris[i] = URIUtil.fromString(args[i]);
			}

			return uris;
		}
		
		/**
		 * Software validation uses no remappings. It unions the realm's sites, the base
		 * blueprint's sites, the software's extra sites, and the extra sites of all software it
		 * implies, directly or through a chain.
		 */
		private ProvisioningContext createProvisioningContext(RealmSoftware software, AbstractRealmBlueprint base) throws Exception {
			// Everything is normalized without remappings, so only hostname replacement and
			// normalization change the URIs.
			Set<URI> uriList = new HashSet<URI>();
			
			if (software.getRealm().getUpdateSiteURIs() != null) {
				for (URI u : software.getRealm().getUpdateSiteURIs()) {
					uriList.add(getNormalizedURI(u, null));
				}
			}
			
			for (URI u : base.getUpdateSiteURIs()) {
				uriList.add(getNormalizedURI(u, null));
			}
			
			if (software.getAdditionalUpdateSites()!= null) {
				for (URI u : software.getAdditionalUpdateSites().getUpdateSiteURIs()) {
					uriList.add(getNormalizedURI(u, null));
				}				
			}
			
			// Seeding visited with the software itself stops a chain that loops back to it.
			// Implied ids are looked up in the same realm, and unknown ids are skipped.
			if (software.hasImpliedSoftware()) {
				Set<RealmSoftware> visited = new HashSet<RealmSoftware>();
				visited.add(software);
				for (ImpliedSoftware s : software.getImpliedSoftware()) {
					RealmSoftware implied = getSoftwareBySoftwareID(s.getId(), software.getRealm());
					if (implied != null) {
						addImpliedUpdateSites(implied, uriList, visited);
					}
				}
			}
			
			ProvisioningContext provisioningContext = new ProvisioningContext(P2Provider.getAgent());
			provisioningContext.setMetadataRepositories(uriList.toArray(new URI[uriList.size()]));
			provisioningContext.setArtifactRepositories(uriList.toArray(new URI[uriList.size()]));
			return provisioningContext;
		}
		
		/**
		 * visited.add returns false for software already seen, which ends cycles. For example, if
		 * A implies B and B implies A, A is seeded first, B is added, and the return to A stops at
		 * once.
		 */
		private void addImpliedUpdateSites(RealmSoftware implied, Set<URI> uriList, Set<RealmSoftware> visited) throws Exception {
			if (!visited.add(implied)) {
				return;
			}
			if (implied.getAdditionalUpdateSites() != null) {
				for (URI u : implied.getAdditionalUpdateSites().getUpdateSiteURIs()) {
					uriList.add(getNormalizedURI(u, null));
				}
			}
			if (implied.hasImpliedSoftware()) {
				for (ImpliedSoftware s : implied.getImpliedSoftware()) {
					RealmSoftware deeper = getSoftwareBySoftwareID(s.getId(), implied.getRealm());
					if (deeper != null) {
						addImpliedUpdateSites(deeper, uriList, visited);
					}
				}
			}
		}
		
		/**
		 * The synthetic unit requires everything base requires plus the software's own
		 * non-optional requirements. It is marked as a group and a singleton, and provides its own
		 * id at version 1.0.0.
		 */
		private IInstallableUnit createIUForSoftware(RealmSoftware software, AbstractRealmBlueprint base) throws Exception {
			List<IRequirement> requirements = new ArrayList<IRequirement>();
			// Passing null here means base contributes only its own capabilities, with no
			// additional software.
			expandBlueprintRequirements(base, null, requirements);
			expandSoftwareRequirements(software, requirements);
			
			InstallableUnitDescription iud = new InstallableUnitDescription();
			// Uses the realm software id, so each software item gets a distinct unit id.
			String id = "com.poweredbypulse.software." + software.getId(); //$NON-NLS-1$
			iud.setId(id);
			iud.setVersion(Version.parseVersion("1.0.0")); //$NON-NLS-1$
			iud.setProperty(org.eclipse.equinox.p2.metadata.IInstallableUnit.PROP_NAME, String.valueOf(software.getTitle()));
			iud.setProperty("org.eclipse.equinox.p2.type.group", "true");
			IProvidedCapability[] providedCapabilities = new IProvidedCapability[1];
			providedCapabilities[0] = MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version
				.parseVersion("1.0.0")); //$NON-NLS-1$
			iud.setCapabilities(providedCapabilities);
			iud.setTouchpointType(MetadataFactory.createTouchpointType("eclipse", Version.parseVersion("1.0.0"))); //$NON-NLS-1$ //$NON-NLS-2$
			Hashtable<String, String> touchpointData = new Hashtable<String, String>();
			touchpointData.put("configure", ""); //$NON-NLS-1$ //$NON-NLS-2$
			touchpointData.put("unconfigure", ""); //$NON-NLS-1$ //$NON-NLS-2$
			iud.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
			
			// The update descriptor names the unit's own id with an empty range and severity 0.
			iud.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, VersionRange.emptyRange, 0, "Update")); //$NON-NLS-1$
			iud.setRequiredCapabilities(requirements.toArray(new IRequirement[requirements.size()]));
			// Because this setter runs after the one above, the value passed here is the
			// touchpoint type the description holds when the unit is created; the touchpoint data
			// added above stays.
			iud.setTouchpointType(null);
			iud.setSingleton(true);
			
			return MetadataFactory.createInstallableUnit(iud);
		}
		
		/**
		 * Same shape as the software unit, but with a fixed id and a requirement list taken from
		 * configuration instead of a realm.
		 */
		private IInstallableUnit createIUForLauncher() throws Exception {
			
			List<IRequirement> requirements = new ArrayList<IRequirement>();
			expandLauncherRequirements(requirements);

			InstallableUnitDescription iud = new InstallableUnitDescription();
			String id = "com.poweredbypulse.profile.launcher"; //$NON-NLS-1$
			iud.setId(id);
			iud.setVersion(Version.parseVersion("1.0.0")); //$NON-NLS-1$
			iud.setProperty(org.eclipse.equinox.p2.metadata.IInstallableUnit.PROP_NAME, "launcher");
			iud.setProperty("org.eclipse.equinox.p2.type.group", "true");
			IProvidedCapability[] providedCapabilities = new IProvidedCapability[1];
			providedCapabilities[0] = MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version
				.parseVersion("1.0.0")); //$NON-NLS-1$
			iud.setCapabilities(providedCapabilities);
			iud.setTouchpointType(MetadataFactory.createTouchpointType("eclipse", Version.parseVersion("1.0.0"))); //$NON-NLS-1$ //$NON-NLS-2$
			Hashtable<String, String> touchpointData = new Hashtable<String, String>();
			touchpointData.put("configure", ""); //$NON-NLS-1$ //$NON-NLS-2$
			touchpointData.put("unconfigure", ""); //$NON-NLS-1$ //$NON-NLS-2$
			iud.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
			
			iud.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, VersionRange.emptyRange, 0, "Update")); //$NON-NLS-1$
			iud.setRequiredCapabilities(requirements.toArray(new IRequirement[requirements.size()]));
			iud.setTouchpointType(null);
			iud.setSingleton(true);
			
			return MetadataFactory.createInstallableUnit(iud);
		}
		
		/**
		 * Unlike the software unit, the version comes from the blueprint, so a blueprint version
		 * that Version.parseVersion rejects fails resolution before any planning.
		 */
		private IInstallableUnit createIUForBlueprint(AbstractRealmBlueprint blueprint, Set<RealmSoftware> additionalSoftware) throws Exception {
			List<IRequirement> requirements = new ArrayList<IRequirement>();
			expandBlueprintRequirements(blueprint, additionalSoftware, requirements);
			
			InstallableUnitDescription iud = new InstallableUnitDescription();
			String id = "com.poweredbypulse.profile." + blueprint.getId(); //$NON-NLS-1$
			iud.setId(id);
			iud.setVersion(Version.parseVersion(blueprint.getVersion()));
			iud.setProperty(org.eclipse.equinox.p2.metadata.IInstallableUnit.PROP_NAME, String.valueOf(blueprint.getTitle()));
			iud.setProperty("org.eclipse.equinox.p2.type.group", "true");
			IProvidedCapability[] providedCapabilities = new IProvidedCapability[1];
			providedCapabilities[0] = MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version
				.parseVersion(blueprint.getVersion()));
			iud.setCapabilities(providedCapabilities);
			iud.setTouchpointType(MetadataFactory.createTouchpointType("eclipse", Version.parseVersion("1.0.0"))); //$NON-NLS-1$ //$NON-NLS-2$
			Hashtable<String, String> touchpointData = new Hashtable<String, String>();
			touchpointData.put("configure", ""); //$NON-NLS-1$ //$NON-NLS-2$
			touchpointData.put("unconfigure", ""); //$NON-NLS-1$ //$NON-NLS-2$
			iud.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
			
			iud.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, VersionRange.emptyRange, 0, "Update")); //$NON-NLS-1$
			iud.setRequiredCapabilities(requirements.toArray(new IRequirement[requirements.size()]));
			iud.setTouchpointType(null);
			iud.setSingleton(true);

			return MetadataFactory.createInstallableUnit(iud);
		}
		
		/**
		 * Capabilities in the realm-software namespace expand into that software's requirements;
		 * each other capability becomes one direct requirement. Each expansion starts a fresh
		 * visited set, so software reached through two capabilities adds its requirements twice.
		 */
		private void expandBlueprintRequirements(AbstractRealmBlueprint blueprint, Set<RealmSoftware> additionalSoftware, List<IRequirement> requirements) throws Exception {
			
			Set<RealmBlueprintRequiredCapability> sortedRequiredCapabilities = blueprint.getAllRequiredCapabilities();
								
			for (RealmBlueprintRequiredCapability capability : sortedRequiredCapabilities) {
				String namespace = capability.getNamespace();
				
				if (namespace.equals("com.privavik.pulse2.realmSoftwareNamespace")) {
					expandSoftwareRequirements(capability.getRelatedSoftware(), requirements);
				} else {
					String name = capability.getName();
					VersionRange range = VersionRange.emptyRange;
					// A null or empty range becomes the empty range, which matches any version;
					// otherwise text such as "[1.0,2.0)" is parsed.
					if (capability.getRange() != null && capability.getRange().length() > 0) {
						range = new VersionRange(capability.getRange());
					}
					String filter = capability.getFilter();
					// A blank filter is passed as null, meaning the requirement applies in every
					// environment.
					if (filter != null && filter.trim().length() == 0) {
						filter = null;
					}
					
					// Optional and multiple flags are copied from the capability, and the final
					// true marks the requirement as greedy.
					requirements.add(MetadataFactory.createRequirement(namespace, name, range, filter, capability.isOptional(), capability.isMultiple(), true));
				}
			}

			if (additionalSoftware != null) {
				for (RealmSoftware software : additionalSoftware) {
					expandSoftwareRequirements(software, requirements);
				}
			}
		}
		
		/**
		 * Each configured base id becomes a mandatory requirement on that unit id, matching any
		 * version. A count of 0 leaves the list empty.
		 */
		private void expandLauncherRequirements(List<IRequirement> requirements) throws Exception {
			String[] ids = args("com.privavik.pulse.installer.definition.base.ius"); //$NON-NLS-1$
			
			for (String id : ids) {
				requirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, id, VersionRange.emptyRange, null /*allFilters*/, false /*opt*/, true /*multiple*/));
			}

		}
		
		private void expandSoftwareRequirements(RealmSoftware software, List<IRequirement> requirements) {
			// A fresh visited set makes each top-level expansion independent of earlier ones.
			expandSoftwareRequirements(software, requirements, new HashSet<RealmSoftware>());
		}
		
		private void expandSoftwareRequirements(RealmSoftware software, List<IRequirement> requirements, Set<RealmSoftware> visited) {
			// Stops on software already expanded in this walk, so implication cycles end.
			if (!visited.add(software)) {
				return;
			}
			for (RealmSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
				// Optional capabilities of software are dropped entirely, so the isOptional value
				// passed below is false for every requirement added here.
				if (capability.isOptional()) {
					continue;
				}
				String namespace = capability.getNamespace();
				String name = capability.getName();
				VersionRange range = VersionRange.emptyRange;
				if (capability.getRange() != null && capability.getRange().length() > 0) {
					range = new VersionRange(capability.getRange());
				}
				String filter = capability.getFilter();
				if (filter != null && filter.trim().length() == 0) {
					filter = null;
				}
				requirements.add(MetadataFactory.createRequirement(namespace, name, range, filter, capability.isOptional(), capability.isMultiple(), true));
			}
			
			// Implied software adds its requirements to the same list, recursively. Ids that match
			// no software in the realm are ignored.
			if (software.hasImpliedSoftware()) {
				for (ImpliedSoftware s : software.getImpliedSoftware()) {
					RealmSoftware implied = getSoftwareBySoftwareID(s.getId(), software.getRealm());
					if (implied != null) {
						expandSoftwareRequirements(implied, requirements, visited);
					}
				}
			}
			
		}

		/**
		 * Returns the first non-group software whose software id equals the given id, compared
		 * case-sensitively. It returns null for a null or empty id, or when there is no match.
		 */
		private RealmSoftware getSoftwareBySoftwareID(String softwareID, Realm realm) {
			if (softwareID == null || softwareID.length() < 1)
				return null;
			
			RealmSoftware bestFit = null;

			for (RealmSoftware touple : realm.getSoftware()) {
				if (!touple.isCatalogGroup() && softwareID.equals(touple.getSoftwareId())) {
					bestFit = touple;
					break;
				}
			}
			
			return bestFit;
		}
		
		/**
		 * Probes temp-0, temp-1 and so on until an id is free in the registry. Each added profile
		 * occupies its id, so successive calls yield increasing numbers. Synchronization covers
		 * only callers sharing this instance.
		 */
		public synchronized IProfile createTemporaryProfile(String environments) throws ProvisionException {

			IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
			int i = 0;
			while (profileRegistry.getProfile("temp-" + i) != null) { //$NON-NLS-1$
				++i;
			}
			
			String profileId = "temp-" + i; //$NON-NLS-1$
			
			Map<String, String> properties = new HashMap<String, String>();
			
			// For id temp-3, the install folder is a temp-3 directory under java.io.tmpdir.
			properties.put(IProfile.PROP_INSTALL_FOLDER, new File(System.getProperty("java.io.tmpdir"), profileId).getAbsolutePath()); //$NON-NLS-1$
			// The default has the form "osgi.os=…,osgi.ws=…,osgi.arch=…", built from the running
			// platform.
			properties.put(IProfile.PROP_ENVIRONMENTS, environments != null ? environments : getDefaultEnvironments());
			properties.put(IProfile.PROP_NL, getDefaultNL());
			properties.put(IProfile.PROP_INSTALL_FEATURES, "true"); //$NON-NLS-1$
			properties.put(IProfile.PROP_CACHE, System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
			properties.put(IProfile.PROP_NAME, profileId);
			properties.put(IProfile.PROP_ROAMING, "false"); //$NON-NLS-1$
			properties.put(IProfile.PROP_DESCRIPTION, "test profile for validation"); //$NON-NLS-1$
			// Tags the profile with pulse.profile set to false.
			properties.put("pulse.profile", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			

			return P2Provider.service(IProfileRegistry.class).addProfile(profileId, properties);
		}
		
		/**
		 * Cached EnvironmentInfo service. It stays null while the service is unavailable, so the
		 * lookup is retried on each call.
		 */
		private EnvironmentInfo info;
		
		/**
		 * Returns an empty string when no EnvironmentInfo service is available.
		 */
		public String getDefaultNL() {
			if(getEnvironmentInfo() != null) {
				return info.getNL();
			}
			return ""; //$NON-NLS-1$
		}
		
		private EnvironmentInfo getEnvironmentInfo() {
			if(info == null) {
				info = P2Provider.service(EnvironmentInfo.class);
			}
			return info;
		}
		
		/**
		 * Builds the same comma-separated environment string used for new profiles, or an empty
		 * string without the service.
		 */
		public String getDefaultEnvironments() {
			if(getEnvironmentInfo()!= null) {
				return "osgi.os=" + info.getOS() + ",osgi.ws=" + info.getWS() + ",osgi.arch=" + info.getOSArch();
			}
			return ""; //$NON-NLS-1$
		}
		/**
		 * Resolves one blueprint and prints, for each resolved unit, which other resolved units
		 * have a requirement it meets. A resolution failure is printed to out and the method
		 * returns without a report.
		 */
		public void verifyBlueprint(AbstractRealmBlueprint blueprint, PrintWriter out, IProgressMonitor monitor) {
			HostnameReplacementServices.setHostnamesToReplace(getHostnamesToReplace(blueprint.getRealm()));
			SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
			try {
				Operand[] actualOperands = null;
				
				try {
					actualOperands = resolveBlueprint(blueprint, null, null).operands;
					subMonitor.worked(1);
				} catch (Exception e) {
					out.println("Could not resolve [" + blueprint.getTitle() + "]:");
					e.printStackTrace(out);
					return;
				}
				
				int nr = 0;
				// Units are ordered by id, compared case-insensitively, then by version. If the
				// same unit appears in two operands, the later number replaces the earlier one, so
				// the printed numbers can have gaps.
				Map<IInstallableUnit, Integer> ius = new TreeMap<IInstallableUnit, Integer>(new Comparator<IInstallableUnit>() {
					
					@Override
					public int compare(IInstallableUnit a, IInstallableUnit b) {
						int cmp = a.getId().compareToIgnoreCase(b.getId());
						if (cmp != 0) {
							return cmp;
						}
						return a.getVersion().compareTo(b.getVersion());
					}
					
				});
				
				for (Operand op : actualOperands) {
					if (op instanceof InstallableUnitOperand) {
						// Only the unit after the operation counts, and operands with no such unit
						// are skipped.
						IInstallableUnit iu = ((InstallableUnitOperand)op).second();
						if (iu != null) {
							++nr;
							ius.put(iu, nr);
						}
					}
				}
				
				out.println("Resolved [" + blueprint.getTitle() + "] to " + ius.size() + " IUs using:");
				// Only the blueprint's own sites are listed, although resolution also used the
				// realm's sites.
				for (URI uri : blueprint.getUpdateSiteURIs()) {
					out.println("  --> " + URIUtil.toUnencodedString(uri));
				}
				
				subMonitor.setWorkRemaining(actualOperands.length);
				
				for (IInstallableUnit iu : ius.keySet()) {
					
					out.println();
					out.println(ius.get(iu) + ":" + iu.getId() + "/" + iu.getVersion() + " satisfies...");
					
					int count = 0;
					// Checks every pair, including a unit against itself, so n units mean n × n
					// checks. Fragments are never treated as the requiring side.
					for (IInstallableUnit otherIU : ius.keySet()) {
						if (otherIU instanceof IInstallableUnitFragment) {
							continue;
						}
						
						IRequirement maybe = findIfSatisfies(iu, otherIU);
						if (maybe == null) {
							continue;
						}
						++count;
						
						// findIfSatisfies only returns IRequiredCapability instances, so this
						// branch runs for every match.
						if (maybe instanceof IRequiredCapability) {
							out.println("  --> " + ius.get(otherIU) + ":" + otherIU.getId() + "'s need for " + ((IRequiredCapability)maybe).getNamespace()+"/"+((IRequiredCapability)maybe).getName()+"/"+((IRequiredCapability)maybe).getRange());
						}
					}
					
					if (count == 0) {
						out.println("  [no other IUs]");
					}
			
					subMonitor.worked(1);
				}
				out.println();
				out.println("Done.");
			} finally {
				subMonitor.done();
			}		
			
		}
		
		/**
		 * Returns the first requirement of the second unit that the first unit matches, or null.
		 * Non-capability requirements and the eclipse type namespace are ignored.
		 */
		private IRequirement findIfSatisfies(IInstallableUnit iu, IInstallableUnit satisfied) {
			for (IRequirement require : satisfied.getRequirements()) {
				if (!(require instanceof IRequiredCapability)) {
					continue;
				}
				if (((IRequiredCapability)require).getNamespace().equals("org.eclipse.equinox.p2.eclipse.type")) {
					continue;  // not interested
				}
				
				if (require.isMatch(iu)) {
					return require;
				}
			}
			return null;
		}
		
		/**
		 * Reads a required system-override property and throws IllegalArgumentException naming it
		 * when it is missing.
		 */
		private String arg(String name) {
			if (PropertyServices.getProperty(name, new SystemOverrideScope(), null) != null) {
				return PropertyServices.getProperty(name, new SystemOverrideScope(), null);
			} else {
				throw new IllegalArgumentException(name + " must be in definition");
			}
		}
		
		/**
		 * Reads root.count, then root.0 up to root.(count-1), each of which must exist. For
		 * example, a count of 2 reads root.0 and root.1.
		 */
		private String[] args(String root) {
			int len = 0;
			
			try {
				if (PropertyServices.getProperty(root + ".count", new SystemOverrideScope(), null) != null) {
					len = Integer.parseInt(PropertyServices.getProperty(root + ".count", new SystemOverrideScope(), null));
				} else {
					throw new IllegalArgumentException(root + ".count must be in definition");
				}
			} catch (IllegalArgumentException e) {
				len = PropertyServices.getProperty(root + ".count", new SystemOverrideScope(), 0);
			}
			
			String[] result = new String[len];
			
			for (int i = 0; i < result.length; ++i) {
				result[i] = arg(root+"."+i);
			}
			
			return result;
		}
	}
