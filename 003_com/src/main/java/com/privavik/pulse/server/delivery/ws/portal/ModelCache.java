/*
 * Keeps a lazily loaded, process-wide snapshot of the delivery model (software packs, delivery
 * groups, promoted delivery packages, delegation policies, server runtime and principal packages)
 * read in one model transaction. Every public reader is synchronized on the single instance and
 * calls populateIfNeeded first, so the first reader after start or after clearCache pays the load
 * cost. While loading, group web addresses and package short titles are registered in one shared
 * address table that the portal uses to turn a request path into a WebMapping. clearCache drops
 * the snapshot and schedules a background job that reloads it five seconds later.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.WebAddressReserved;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledGroupInclusionMode;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

@SuppressWarnings("restriction")
public class ModelCache {
    private static final ModelCache instance = new ModelCache();
    
    public static final ModelCache getInstance() {
        return instance;
    }

    /**
     * Set to true at the start of a load, not the end, so the getPortalTargetForPackage call made
     * during loading does not start a second load; it is reset to false if loading fails.
     */
    private boolean populated = false;
    private PopulateJob populateJob = new PopulateJob();
    
    /**
     * Keyed by "/" plus the group web address or package short title; an address claimed twice is
     * removed here and listed in nonUniqueWebAddresses instead.
     */
    private Map<String, WebMapping> webAddressMappings;
    private Set<String> nonUniqueWebAddresses;
    private Map<String, SoftwarePack> packs;
    private DeliveryGroupUsers groupUsers;
    private Map<String, DeliveryGroup> groups;
    /**
     * Holds only delivery packages that also have an entry in promotedPackages, keyed by the same
     * id.
     */
    private Map<String, DeliveryPackage> packages;
    private Map<String, AvailableInstallersDescription> promotedPackages;
    private ServerRuntime serverRuntime;
    private PrincipalDeliveryPackages principalPackages;
    private Map<String, DelegationPolicy> delegationPolicies;
    private boolean cleanInstall;
    
    private ModelCache() {}
    
    public abstract class WebMapping {

        private String base;
        private String target;

        protected WebMapping(String base, String target) {
            this.base = base;
            this.target = target;
        }
        
        /**
         * Swaps the first target.length() characters for base without checking that they match;
         * for example base "/group", target "/sales" and pathInfo "/sales/members" give
         * "/group/members", while pathInfo "/sales" gives just "/group".
         */
        public String mapPathInfo(String pathInfo) {
            String result;
            
            if (pathInfo.length() > target.length()) {
                result = base + pathInfo.substring(target.length());
            }
            else {
                result = base;
            }
            
            return result;
        }
        
        /**
         * Lets a matched address inject the id of the group or package it stands for into the
         * request parameters.
         */
        public abstract void addParameters(Map<String, String[]> params);
        
    }

    public class PackageMapping extends WebMapping {        
        private String guid;

        protected PackageMapping(String base, String target, String guid) {
            super(base, target);
            this.guid = guid;
        }
        
        @Override
        public void addParameters(Map<String, String[]> params) {
            params.put("package.guid", new String[] { guid });
        }
    }

    public class GroupMapping extends WebMapping {        
        private String guid;

        protected GroupMapping(String base, String target, String guid) {
            super(base, target);
            this.guid = guid;
        }
        
        @Override
        public void addParameters(Map<String, String[]> params) {
            params.put("group.id", new String[] { guid });
        }
    }

    /**
     * Returns the portal target ID from the bindings of the latest version of the package's
     * primary pack, falling back to "/package" when the package is not promoted or its primary
     * pack is not cached.
     */
    public synchronized String getPortalTargetForPackage(String packID) {
        populateIfNeeded();
        
        String result;
        DeliveryPackage bdp = packages.get(packID);
        if (bdp == null) {
            result = "/package";
        }
        else {
            SoftwarePack sp = packs.get(AdvancedTeamDelegationHelper.getPrimaryPack(bdp).getId());
            if (sp == null) {
                result = "/package";
            }
            else {
                result = sp.getLatestVersion().getBindings().getPortalTargetID();
            }
        }
        return result;
    }
    
    public synchronized WebMapping getWebAddressMapping(String path) {
        populateIfNeeded();
        
        // Cuts the path after its first segment so that deeper paths resolve by their leading
        // address; for example "/sales/members/x" finds the next slash at index 6 and is looked up
        // as "/sales". Paths such as "/" or "/sales" are looked up unchanged.
        if (path.length() > 1) {
            int nextSlash = path.indexOf('/', 2);
            if (nextSlash != -1)
                path = path.substring(0, nextSlash);
        }
        
        return webAddressMappings.get(path);
    }
    
    protected synchronized void populateIfNeeded() {
        if (populated)
            return;
        
        // All reads below share this one transaction, which the finally block unlocks whether
        // loading succeeds or fails.
        ModelTransaction trans = ModelService.getInstance().beginTransaction();

        try {
            populated = true;
            webAddressMappings = new HashMap<String, WebMapping>();
            nonUniqueWebAddresses = new HashSet<String>();
            
            packs = new HashMap<String, SoftwarePack>();
            Collection<SoftwarePack> allPacks = trans.getAllComposites(SoftwarePack.class);
            
            for(SoftwarePack sp : allPacks) {
                packs.put(sp.getId(), sp);
            }

            // Groups and the packages after them are registered in one address table, so a group
            // web address equal to a package short title makes both non-unique.
            groupUsers = trans.getImmutable(DeliveryGroupUsers.class, null);

            groups = new HashMap<String, DeliveryGroup>();
            for(DeliveryGroup dg : trans.getAllVersioned(DeliveryGroup.class)) {
                groups.put(dg.getId(), dg);
                addUniqueWebAddress(dg.getWebAddress(), new GroupMapping("/group", "/" + dg.getWebAddress(), dg.getId()));
            }

            promotedPackages = new HashMap<String, AvailableInstallersDescription>();
            for(AvailableInstallersDescription ai : trans.getAllImmutable(AvailableInstallersDescription.class)) {
                String id = ai.getId();
                promotedPackages.put(id, ai);
            }
            
            packages = new HashMap<String, DeliveryPackage>();
            for(DeliveryPackage bdp : trans.getAllVersioned(DeliveryPackage.class)) {
                String id = bdp.getId();
                
                // Only packages that have an available-installers description are cached and given
                // a web address; all others are skipped.
                if (promotedPackages.containsKey(id)) {
                    packages.put(id, bdp);
                    
                    String shortTitle = bdp.getBranding().getActiveShortTitle();
                    // By this point the package is already in packages and packs is filled, so the
                    // nested lookup can resolve the pack binding; it does not reload because
                    // populated is already true.
                    addUniqueWebAddress(shortTitle, new PackageMapping(getPortalTargetForPackage(id), "/" + shortTitle, id));
                }
            }
            
            // The file system is consulted only when the model has neither groups nor promoted
            // packages, so installs with any such data skip the directory scan.
            cleanInstall = groups.isEmpty() && packages.isEmpty();
            if (cleanInstall) {
                cleanInstall = isNewInstallation();
            }
            
            delegationPolicies = new HashMap<String, DelegationPolicy>();
            for(DelegationPolicy dp : trans.getAllVersioned(DelegationPolicy.class)) {
                delegationPolicies.put(dp.getId(), dp);
            }
            
            serverRuntime = getOrCreateServerRuntime(trans);
            principalPackages = getOrCreatePrincipalPackages(trans);
        }
        catch(Exception e) {
            // Any exception in loading leaves populated false, so the next reader tries again, and
            // callers get a RuntimeException without the original cause.
            populated = false;
            throw new RuntimeException("Server is currently unavailable");
        }
        finally {
            trans.unlock();
        }
    }
    
    private boolean isNewInstallation() {
    	// simple logic - check if there are any VC data locations for a delivery package
    	// if not - we are a new installation 
    	Class<DeliveryPackage> type = DeliveryPackage.class;
		// The directory scanned is taken from the base of DeliveryPackage's @MetaDataPath
		// annotation, resolved under the model data directory.
		MetaDataPath annotation = type.getAnnotation(MetaDataPath.class);
		if (annotation == null) {
			throw new IllegalArgumentException(type.getSimpleName() + " does not define @MetaDataPath");
		}
		IPath path = new Path(annotation.base());
		File dir = new File(ModelTransaction.getDataDirectory(), path.toPortableString());
		File[] contents = dir.listFiles( new FileFilter() {

			@Override
			public boolean accept(File file) {
				// A subdirectory counts as existing package data only if it holds the file
				// "0.1/vc.meta".
				File f2 = new File(file, "0.1/vc.meta"); //$NON-NLS-1$
				return f2.exists();
			}
			
		});
    				
		// listFiles returns null when the directory is missing or cannot be read, and that case is
		// treated as a new installation as well.
		return contents == null || contents.length == 0;
	}

	/**
	 * Registers an address for the first object that claims it; a second claim removes the mapping
	 * and marks the address non-unique, and any further claim returns early. For example, three
	 * groups all using "sales" leave "/sales" unmapped and listed only in nonUniqueWebAddresses.
	 */
	private void addUniqueWebAddress(String address, WebMapping webMapping) {
        if (address == null || address.length() == 0) {
            return; // not constrained
        }
        else if (WebAddressReserved.isReserved(address)) {
            return; // reserved, just return
        }
        
        address = "/" + address;
        if (nonUniqueWebAddresses.contains(address)) {
            // already marked as non-unique
            return;
        }
        
        if (webAddressMappings.containsKey(address)) {
            // the requested address is already in the mappings table, and as such,
            // conflicts with us
            nonUniqueWebAddresses.add(address);
            webAddressMappings.remove(address);
        }
        else {
            // ok - add it and continue
            webAddressMappings.put(address, webMapping);
        }
    }
    
    /**
     * Synchronized, so a reader either sees the old snapshot or waits for a fresh load; callers
     * still hold any maps they were handed before.
     */
    public synchronized void clearCache() {
        populated = false;
        
        nonUniqueWebAddresses = null;
        webAddressMappings = null;
        groupUsers = null;
        groups = null;
        packages = null;
        promotedPackages = null;
        serverRuntime = null;
        principalPackages = null;
        delegationPolicies = null;
        
        // asynchronously populate the cache
        populateJob.schedule(5000L);
    }
    
    /**
     * Drops the cache only when the changed object is the group-users or principal-packages model;
     * other object types leave it untouched.
     */
    public void clearCacheIfNeeded(ImmutableModelObject modelObject) {
        if (modelObject instanceof DeliveryGroupUsers) {
            clearCache();
        }
        else if (modelObject instanceof PrincipalDeliveryPackages) {
            clearCache();
        }
    }

    public synchronized DeliveryGroupUsers getGroupUsers() {
        populateIfNeeded();
        return groupUsers;
    }

    /**
     * Returns the cache's own map rather than a copy, as do the other getters below.
     */
    public synchronized Map<String, SoftwarePack> getPacks() {
        populateIfNeeded();
        return packs;
    }

    public synchronized Map<String, DeliveryGroup> getGroups() {
        populateIfNeeded();
        return groups;
    }

    public synchronized Map<String, DeliveryPackage> getPackages() {
        populateIfNeeded();
        return packages;
    }
    
    public synchronized DeliveryPackage getPackageByID(String id){
    	populateIfNeeded();
    	return packages.get(id);
    }

    public synchronized Map<String, AvailableInstallersDescription> getPromotedPackages() {
        populateIfNeeded();
        return promotedPackages;
    }
    
    public synchronized AvailableInstallersDescription getPromotedPackageByID(String id){
    	populateIfNeeded();
    	return promotedPackages.get(id);
    }
    
    public synchronized Set<String> getNonUniqueWebAddresses() {
        populateIfNeeded();
        return nonUniqueWebAddresses;
    }
    
    public synchronized boolean isCleanInstall() {
		populateIfNeeded();
		return cleanInstall;
	}
    
    /**
     * In EXCLUDE_ITEMS_IN_SET mode the result is every cached group id not in the package's set;
     * for example cached groups {a, b, c} with set {b} give {a, c}. In any other mode the
     * package's own set is returned as it is.
     */
    public synchronized SortedSet<String> getGroupsFor(BundledDeliveryPackage bdp) {
    	SortedSet<String> packageGroups = bdp.getGroupsForInclusionMode();
    	
    	if(bdp.getInclusionMode() == BundledGroupInclusionMode.EXCLUDE_ITEMS_IN_SET) {
    		SortedSet<String> allGroups = new TreeSet<String>();
    		// getGroups triggers loading, which is why this method does not call populateIfNeeded
    		// itself.
    		Map<String, DeliveryGroup> groups = getGroups();
    		Set<String> allGroupIds = groups.keySet();
    		for(String groupId : allGroupIds) {
    			if(!packageGroups.contains(groupId)) {
    				allGroups.add(groupId);
    			}
    		}
    		return allGroups;
    	} else {
    		return packageGroups;
    	}
    }
    
    /**
     * Same rule as the BundledDeliveryPackage overload, applied to an available-installers
     * description.
     */
    public synchronized SortedSet<String> getGroupsFor(AvailableInstallersDescription bdp) {
    	SortedSet<String> packageGroups = bdp.getGroupsForInclusionMode();
    	
    	if(bdp.getInclusionMode() == BundledGroupInclusionMode.EXCLUDE_ITEMS_IN_SET) {
    		SortedSet<String> allGroups = new TreeSet<String>();
    		Map<String, DeliveryGroup> groups = getGroups();
    		Set<String> allGroupIds = groups.keySet();
    		for(String groupId : allGroupIds) {
    			if(!packageGroups.contains(groupId)) {
    				allGroups.add(groupId);
    			}
    		}
    		return allGroups;
    	} else {
    		return packageGroups;
    	}
    }
    
    public synchronized ServerRuntime getServerRuntime() {
        populateIfNeeded();
        return serverRuntime;
    }

    public synchronized PrincipalDeliveryPackages getPrincipalPackages() {
        populateIfNeeded();
        return principalPackages;
    }
    
    /**
     * When the model has no stored runtime, a new one rooted at the "system-config"
     * non-version-controlled path is built; this method only returns it and does not save it.
     */
    private ServerRuntime getOrCreateServerRuntime(ModelTransaction trans) throws Exception {
        ServerRuntime serverRuntime = trans.getImmutable(ServerRuntime.class, null);
        if (serverRuntime == null) {
            serverRuntime = new ServerRuntime();
            serverRuntime.setNonVCPath(new Path("system-config"));
        }
        return serverRuntime;
    }

    private PrincipalDeliveryPackages getOrCreatePrincipalPackages(ModelTransaction trans) throws Exception {
        PrincipalDeliveryPackages pdp = trans.getImmutable(PrincipalDeliveryPackages.class, null);
        if (pdp == null) {
            pdp = new PrincipalDeliveryPackages();
            pdp.setNonVCPath(new Path("system-config"));
        }
        // Guarantees a non-null principal package set so readers such as getDelegationPoliciyFor
        // can look up entries without a null check.
        if (pdp.getPrincipalPackages() == null) {
            pdp.setPrincipalPackages(new TreeSet<PrincipalPackage>());
        }
        return pdp;
    }

    /**
     * Eclipse Jobs background task that reloads the cache after clearCache schedules it; if
     * loading is already done it returns at once.
     */
    private static final class PopulateJob extends Job {
        public PopulateJob() {
            super("populate-portal-cache");
        }
        
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            ModelCache.getInstance().populateIfNeeded();
            return Status.OK_STATUS;
        }
    }

	/** start advanced team **/
	
	public synchronized Collection<SoftwarePack> getAllPacks(){
		populateIfNeeded();
		return packs.values();
	}
	
	public synchronized SoftwarePack getPackByID( String GUID){
		populateIfNeeded();
		return packs.get(GUID);
	}
	
	/**
	 * Scans the pack's versions for one whose Version equals the argument, returning null when the
	 * pack is not cached or no version matches.
	 */
	public synchronized SoftwarePackVersion getPackByIDVersion(String GUID, Version version){
		populateIfNeeded();
		SoftwarePack sp = packs.get(GUID);
		if(sp==null){
			return null;
		}
		Iterator<SoftwarePackVersion> i = sp.getVersions().iterator();
		while(i.hasNext()){
			SoftwarePackVersion spv = i.next();
			if(spv.getVersion().equals(version)){
				return spv;
			}
		}
		return null;
	}
	
	public synchronized Collection<DeliveryGroup> getAllGroups(){
		populateIfNeeded();
		return groups.values();
	}
	
	public synchronized DeliveryGroup getGroupByID(String GUID){
		populateIfNeeded();
		return groups.get(GUID);
	}
	
	public synchronized Collection<DeliveryPackage> getAllPackages(){
		populateIfNeeded();
		return packages.values();
	}
	
	/**
	 * Collects the promoted packages whose primary pack id equals the argument into a TreeSet, so
	 * results follow DeliveryPackage's natural ordering.
	 */
	public synchronized Collection<DeliveryPackage> getPackagesByPackID(String id){
		populateIfNeeded();
		SortedSet<DeliveryPackage> sp = new TreeSet<DeliveryPackage>();
		Iterator<DeliveryPackage> i = packages.values().iterator();
		while(i.hasNext()){
			DeliveryPackage dp = i.next();
			if(AdvancedTeamDelegationHelper.getPrimaryPack(dp).getId().equals(id)){
				sp.add(dp);
			}
		}

		return sp;
	}
	
	public synchronized Collection<DelegationPolicy> getAllDelegationPolicies(){
		populateIfNeeded();
		return delegationPolicies.values();
	}

	/**
	 * Resolves the policy in steps, returning null at the first missing link: a null argument
	 * returns before loading, a secondary package is replaced by its principal package, the
	 * principal package must have an entry in principalPackages, and its policy id must be among
	 * the cached policies.
	 */
	public synchronized DelegationPolicy getDelegationPoliciyFor( DeliveryPackage deliveryPackage ){	
		if ( deliveryPackage == null ) {
			return null;
		}
		populateIfNeeded();
		if (deliveryPackage.isSecondaryPackage() ) {
			String parentId = deliveryPackage.getPrincipalPackageId().getId();
			deliveryPackage = getPackageByID(parentId);
			if ( deliveryPackage == null ) {
				return null;
			}
		}
		PrincipalPackage pp = this.principalPackages.getPrincipalPackage(deliveryPackage.getId());
		if ( pp == null ) {
			return null;
		}
 
		Set<String> policies = this.delegationPolicies.keySet();
		Iterator<String> i = policies.iterator();
		while( i.hasNext() ) {
			String policyId = i.next();
			// The scan over policy keys finds the same entry that a direct lookup by the policy id
			// would.
			if ( policyId.equals(pp.getDelegationPolicy().getId()) ) {
				return this.delegationPolicies.get(policyId);
			}
		}
		return null;
	}
	
	public synchronized Collection<AvailableInstallersDescription> getAllPackageInstallers(){
		populateIfNeeded();
		return promotedPackages.values();
	}
	
	/**
	 * Reads the same promotedPackages map as getPromotedPackageByID.
	 */
	public synchronized AvailableInstallersDescription getPackageInstallerByID(String GUID){
		populateIfNeeded();
		return promotedPackages.get(GUID);
	}
	
	/** end advanced team **/
	
}
