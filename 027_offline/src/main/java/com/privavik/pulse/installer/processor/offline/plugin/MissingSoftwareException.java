package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * An extension of the Equinox {@link ProvisionException} that is thrown when a
 * resolution operation detects that software is missing from the update sites.
 * 
 */
public class MissingSoftwareException extends ProvisionException {
	
    private static final long serialVersionUID = 1L;
    private List<IRequirement> missingCapabilities;
    private List<URI> checkedUpdateSites;
    
    /**
     * Constructs a new instance of the {@link MissingSoftwareException} with the specified status, and a 
     * list missing requirements.
     * @param status
     * @param missingCapabilities
     */
    public MissingSoftwareException(IStatus status, List<IRequirement> missingCapabilities, List<URI> checkedUpdateSites) {
        super(status);
        this.missingCapabilities = missingCapabilities;
        this.checkedUpdateSites = checkedUpdateSites;
    }

    public List<IRequirement> getMissingCapabilities() {
        return missingCapabilities;
    }

    public List<URI> getCheckedUpdateSites() {
		return checkedUpdateSites;
	}

	/**
     * Check if the given status is a MultiStatus containing any of our
     * {@link String#startsWith(String)} messages. If it is then we will traverse
     * the request until we have found all of the missing requirements.
     * 
     * @param status
     * @param profile
     * @param request
     * @param context
     * @return
     */
    public static MissingSoftwareException checkIfMissing(IStatus status, IProfile profile, IProfileChangeRequest request, ProvisioningContext context, List<URI> checkedUpdateSites) {
        // Returns null when the status does not report missing requirements, so callers must check
        // for null.
        if (!isMissingSoftware(status))
            return null;
        
        // search all available units to find out if the requirements exist anywhere in the update sites
        // to determine what is missing
        Map<String, OneOrManyProvidedCapabilities> providers = findAllProvides(context);    
        
        Set<IRequirement> missing = new HashSet<IRequirement>();
        
        // create the environment dictionary which we will use to evaluate filters 
        Dictionary environment = new Properties();
        // Parsed as comma-separated key=value pairs. "osgi.os=win32,osgi.ws=win32" gives two
        // filter entries, and any further '=' stays in the value.
        String[] properties = profile.getProperty("org.eclipse.equinox.p2.environments").split(","); //$NON-NLS-1$ //$NON-NLS-2$
        for(String property : properties) {
            int indexOfEquals = property.indexOf('=');
            environment.put(property.substring(0, indexOfEquals), property.substring(indexOfEquals+1));
        }
        
        // compute the transitive closure of required IU's to determine what might be missing or mismatched. We 
        // use a simplified algorithm of walking all of the requirements from additions and building an addition list of IU's
        // and capabilities that we walk until we can discover if something needs to be added but is missing in the update site.  
        // A new IU will be added each time an unresolved requirement is resolved to a candidate in the list of providers.
        Set<IInstallableUnit> set = new HashSet<IInstallableUnit>();
        // Starts from the requested additions and walks depth-first, because units are taken from
        // the end of the list.
        List<IInstallableUnit> toProcess = new ArrayList<IInstallableUnit>(request.getAdditions());
        while(!toProcess.isEmpty()) {
            IInstallableUnit unit = toProcess.remove(toProcess.size() - 1);
            for (IRequirement r : unit.getRequirements()) {
                // Optional requirements are never walked or reported as missing.
                if (r.getMin() == 0)
                    continue;
                if (r instanceof IRequiredCapability) {
                    IRequiredCapability required = (IRequiredCapability) r;
                    // if there is a requirement that applies to this installation then process it, otherwise skip it
                    if (required.getFilter() == null || Activator.createFilter(P2Provider.getLDAPString(required.getFilter())).match(environment)) {                      
                        // calculate the key that will be used to search in the list of available capabilities to see if it is missing or has an exact match
                        StringBuffer key = new StringBuffer(required.getNamespace());
                        // Same "namespace:name" key format as findAllProvides, for example
                        // "osgi.bundle:org.eclipse.ui". Both must change together or every lookup
                        // misses.
                        key.append(':').append(required.getName());
                        
                        // lookup the key in our providers
                        OneOrManyProvidedCapabilities matches = providers.get(key.toString());
                        if (matches == null) {
                            // if it is null then this capability is missing
                            missing.add(r);
                            continue;
                        }                
                    
                        // now search in the list of compatible capabilities to see if one of the capabilities can be matched
                        IInstallableUnit match = matches.matches((IRequiredCapability) r);
                        // Only the first provider that satisfies the requirement is followed.
                        // Other candidates are not tried.
                        if (match != null) {
                            // avoid an infinite loop
                            if (!set.contains(match)) {
                                set.add(match);
                                toProcess.add(match);
                            }
                            continue;
                        }
                        
                        // the capability was missing from the list of available providers so it must be missing
                        missing.add(r);
                    }
                } else {
                    // indeterminate what this requirement is so don't process it as missing
                }
            }
        }

        InstallLog.install().log(Level.WARNING, "Detected missing software for installation; missing requirements {0} from update sites {1}", new Object[]{missing, checkedUpdateSites});

        // The set removes duplicate requirements. The resulting list order is not defined.
        return new MissingSoftwareException(status, new ArrayList<IRequirement>(missing), checkedUpdateSites);
    }

    /**
     * Maps each "namespace:name" key to every unit providing it, taken from the context's metadata
     * plus any extra units. The set keeps a unit from being added twice.
     */
    protected static Map<String, OneOrManyProvidedCapabilities> findAllProvides(ProvisioningContext context) {
        IQueryResult<IInstallableUnit> result = context.getMetadata(new NullProgressMonitor()).query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
        Set<IInstallableUnit> units = new HashSet<IInstallableUnit>(result.toSet());
        if (context.getExtraInstallableUnits() != null)
            units.addAll(context.getExtraInstallableUnits());
        Map<String, OneOrManyProvidedCapabilities> toReturn = new HashMap<String, OneOrManyProvidedCapabilities>();
        for (IInstallableUnit unit : units) {
            for (IProvidedCapability c : unit.getProvidedCapabilities()) {
                StringBuffer key = new StringBuffer(c.getNamespace());
                key.append(':').append(c.getName());
                OneOrManyProvidedCapabilities existing = toReturn.get(key.toString());
                if (existing == null) {
                    existing = new OneOrManyProvidedCapabilities();
                    toReturn.put(key.toString(), existing);
                }
                existing.add(unit);
            }
        }
        return toReturn;
    }

    /**
     * Only direct children of a multi-status are checked, by message prefix. A plain status never
     * counts as missing software.
     */
    private static boolean isMissingSoftware(IStatus status) {
        if (status.isMultiStatus()) {
            for (IStatus s : status.getChildren()) {
                String message = s.getMessage();
                if (message.startsWith("Missing requirement"))
                    return true;
            }
            return false;
        } else
            return false;
    }

    // optimization to not create a list in the case where we have no or only one unit to support the capability
    private static class OneOrManyProvidedCapabilities {
        /**
         * Holds null, a single unit, or a list of two or more units.
         */
        private Object storage; // can be unit or List<IInstallableUnit>

        public void add(IInstallableUnit unit) {
            if (storage == null)
                storage = unit;
            else {
                if (storage instanceof IInstallableUnit) {
                    IInstallableUnit storageUnit = (IInstallableUnit)storage;
                    // Switches to a list on the second add, keeping the first unit at index 0.
                    storage = new ArrayList<IInstallableUnit>(3);
                    ((List<IInstallableUnit>)storage).add(storageUnit);
                }
                ((List<IInstallableUnit>)storage).add(unit);
            }
        }

        /**
         * Returns the first unit, in the order added, that satisfies the requirement, or null.
         */
        public IInstallableUnit matches(IRequiredCapability requirement) {
            if (storage == null)
                return null;
            else if (storage instanceof IInstallableUnit) {
                if (((IInstallableUnit)storage).satisfies(requirement))
                    return ((IInstallableUnit)storage);
                return null;
            } else {
                for (Iterator<IInstallableUnit> iterator = ((List<IInstallableUnit>)storage).iterator(); iterator.hasNext();) {
                    IInstallableUnit unit = iterator.next();
                    if (unit.satisfies(requirement))
                        return unit;
                }
                return null;
            }
        }
    }
}
