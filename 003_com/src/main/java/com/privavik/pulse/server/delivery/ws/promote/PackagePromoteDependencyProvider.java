/*
 * Serves the package promotion job with model lookups and runtime contributions, reading pack and
 * library versions, policies, marketplaces and promotions through the ModelTransaction passed to
 * the constructor. Range lookups scan all versions of a pack or library and keep the highest one
 * the range includes, while the PackageSourceVersion overloads fetch an item at the exact GUID and
 * revision recorded. Most failures from the transaction come back wrapped in a RuntimeException,
 * but getServerRuntime and getAllGroupIDs open their own transaction and release it in a finally
 * block. getPackageVersion checks the registered decorators before the transaction, so a
 * PromoteDecorator must be added before that call for its promotion to be used.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageArgument;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSourceVersion;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyDecorator;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.api.event.ContributeToBundledDeliveryPackageEvent;
import com.privavik.pulse.server.delivery.api.event.ContributeToPackageRuntimeConfigurationEvent;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Provides a package dependency providing services for the package promotion job
 * 
 */
public class PackagePromoteDependencyProvider implements IPackageDependencyProvider {
	
	//Empty Binary stream provider construct for the class.
	public static final IBinaryStreamProvider EMPTY_PROVIDER = new EmptyStreamProvider();
    /**
     * Filled by addDependencyDecorator. Because it is a HashSet, adding the same decorator twice
     * keeps one copy and iteration order is unspecified, so if several PromoteDecorators are
     * present, which one getPackageVersion picks is not fixed.
     */
    private Set<IPackageDependencyDecorator> packageDependencyDecorator=new HashSet<IPackageDependencyDecorator>();
	
    //Model transaction
	private final ModelTransaction transaction;

	/**
	 * The shared transaction serves every lookup except getServerRuntime and getAllGroupIDs; this
	 * class never unlocks it, so its lifetime belongs to the caller.
	 */
	public PackagePromoteDependencyProvider(ModelTransaction transaction) {
		this.transaction = transaction;
	}
	
	/**
	 * Returns the most recent package version that satisfies the version range specified
	 */
	@Override
	public SoftwarePackVersion getPackVersion(String packID, VersionRange version) {
	    try {

    		// A missing pack skips the loop, so the method returns null.
    		SoftwarePack pack = transaction.getComposite(SoftwarePack.class, packID);
    		SoftwarePackVersion best = null;
    		Version bestVersion = null;
    		if (pack!=null) {
    			SortedSet<SoftwarePackVersion> versions = pack.getVersions();
    			for (SoftwarePackVersion version2 : versions) {
    				Version ver = version2.getVersion(); 
    				// A null range accepts every version, so the result is then simply the highest
    				// version of the pack.
    				if (version==null||version.isIncluded(ver)) {
    					// Each included version is compared with the best so far, so the result
    					// does not depend on the set's ordering. For example, with range
    					// [1.0.0,2.0.0) and versions 1.0.0, 1.5.0 and 2.0.0, 2.0.0 is excluded and
    					// 1.5.0 replaces 1.0.0 because compareTo is negative. The best == null
    					// test also keeps bestVersion from being dereferenced before it is set.
    					if (best==null||bestVersion.compareTo(ver)<0) {
    						best = version2;
    						bestVersion = ver;
    					}
    				}
    			}
    		}
    		return best;
	    } catch (Exception e) {
	        // Every exception, including a RuntimeException, is wrapped again, so callers always
	        // see a RuntimeException whose cause is the original failure.
	        throw new RuntimeException (e);
	    }
	}

	/**
	 * Returns the most recent library version that satisfies the version range specified
	 */
	@Override
	public ThirdPartyLibraryVersion getThirdPartyLibraryVersion(String libID, VersionRange version) {
	    try {

            // Uses the same highest-included-version selection as getPackVersion, applied to the
            // library's versions; an unknown library ID yields null.
            ThirdPartyLibrary lib = transaction.getComposite(ThirdPartyLibrary.class, libID); 
            
            ThirdPartyLibraryVersion best = null;
            Version bestVersion = null;
            if (lib!=null) {
                SortedSet<ThirdPartyLibraryVersion> versions = lib.getVersions();
                for (ThirdPartyLibraryVersion version2 : versions) {
                    Version ver = version2.getVersion(); 
                    if (version==null||version.isIncluded(ver)) {
                        if (best==null||bestVersion.compareTo(ver)<0) {
                            best = version2;
                            bestVersion = ver;
                        }
                    }
                }
            }
            return best;
	    } catch (Exception e) {
	        throw new RuntimeException (e);
	    }
	}

	/**
	 * Returns the access policy requested
	 */
	@Override
	public AccessPolicy getAccessPolicy(String policyID) {
	    try {
	        return transaction.getVersioned(AccessPolicy.class, policyID);
	    } catch (Exception e) {
	        throw new RuntimeException (e);
	    }
	}

	/**
	 * Returns the security policy requested
	 */
	@Override
	public SecurityPolicy getSecurityPolicy(String policyID) {
        try {
            return transaction.getVersioned(SecurityPolicy.class, policyID);
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
	}

	/**
	 * Returns the environment policy requested
	 */
	public EnvironmentalPolicy getEnvironmentalPolicy(String policyID) {
        try {
            return transaction.getVersioned(EnvironmentalPolicy.class, policyID);
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
	}
	
	/**
	 * Return the pack version that exports the given software
	 */
    public SoftwarePackVersion getPackVersionForExposedSoftware(String packId, String softwareId, Version version) {
        try {
    		SoftwarePack pack = transaction.getComposite(SoftwarePack.class, packId);
    		if (pack==null)
    		    return null;
    		// The exposed software entry's parent is cast to SoftwarePackVersion. A failure
    		// anywhere in this chain, including a failed cast, reaches the caller as a
    		// RuntimeException.
    		return (SoftwarePackVersion) pack.getExposedSoftwareByIDVersion(softwareId, version).getParent();
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }
    
    /*
     * Returns the third party library requested
     */
    public ThirdPartyLibrarySoftware getThirdPartyLibrarySoftware(String softwareId) {
        try {
            return transaction.getVersioned(ThirdPartyLibrarySoftware.class, softwareId);
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }

	/**
	 * Resolves the version of the package being promoted, preferring the promotion carried by a
	 * registered PromoteDecorator over the one stored for the package ID.
	 */
	public Version getPackageVersion(DeliveryPackage dp) {
	    PackagePromotion promotion=null;
        try {
	    	for(IPackageDependencyDecorator decorator: packageDependencyDecorator){
	    		if(decorator instanceof PromoteDecorator){
	    			// The decorator's value must be a PackagePromotion, or the cast fails and is
	    			// rethrown wrapped.
	    			promotion=(PackagePromotion)((PromoteDecorator)decorator).getValue();
	    			break;
	    		}
	    	}
	    	if(promotion==null){
	    		promotion = transaction.getImmutable(PackagePromotion.class, dp.getId());
	    	}
	        // The promotion's VC version string is parsed as an OSGi version, so "1.2.3" gives
	        // 1.2.3. A promotion the transaction cannot find, or a string that does not parse,
	        // ends as a RuntimeException.
	        return Version.parseVersion(promotion.getPackageVCVersion());
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
	}
	
	/**
	 * Decorators accumulate for the life of this provider; nothing in this class removes them.
	 */
	public void addDependencyDecorator(IPackageDependencyDecorator decoratorPromote){
		packageDependencyDecorator.add(decoratorPromote);
	}
	/*
	 * Returns the marketplace requested
	 */
	@Override
	public Marketplace getMarketplace(String policyID) {
        try {
            return transaction.getVersioned(Marketplace.class, policyID);
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
	}
	
    /**
     * Unlike getAccessPolicy(String), this reads the policy at the revision recorded in the source
     * version. A null source version returns null without touching the transaction.
     */
    public AccessPolicy getAccessPolicy(PackageSourceVersion version) {
        if (version==null) {
            return null;
        }
        try {
            return transaction.getVersionedForRevision(AccessPolicy.class, version.getGuid(), version.getRevision());
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }

    public SecurityPolicy getSecurityPolicy(PackageSourceVersion version) {
        if (version==null) {
            return null;
        }
        try {
            return transaction.getVersionedForRevision(SecurityPolicy.class, version.getGuid(), version.getRevision());
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }

    public EnvironmentalPolicy getEnvironmentalPolicy(PackageSourceVersion version) {
        if (version==null) {
            return null;
        }
        try {
            return transaction.getVersionedForRevision(EnvironmentalPolicy.class, version.getGuid(), version.getRevision());
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }

    public Marketplace getMarketplace(PackageSourceVersion version){
    	 if (version==null) {
    		 return null;
    	 }
 	    try {
             return transaction.getVersionedForRevision(Marketplace.class, version.getGuid(), version.getRevision());
         } catch (Exception e) {
             throw new RuntimeException (e);
         }
     }

    /**
     * A promotion matches only when its package ID equals the GUID and its VC version string
     * equals the revision. The test is plain string equality, so a revision "1.0" does not match a
     * promotion recorded as "1.0.0".
     */
    public PackagePromotion getPackagePromotion(PackageSourceVersion packagePromotionVersion) {
        if (packagePromotionVersion==null) {
            return null;
        }
        try {
            SortedSet<PackagePromotion> promotions = transaction.getPackagePromotionsFor(packagePromotionVersion.getGuid());
            for (PackagePromotion pp : promotions) {
                if (packagePromotionVersion.getGuid().equals(pp.getPackageID()) && packagePromotionVersion.getRevision().equals(pp.getPackageVCVersion())) {
                    return pp;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }
    
    /**
     * Keeps the promotion for this package with the highest parsed VC version. The comparison is
     * numeric, so "1.10.0" beats "1.9.0" although it sorts lower as a string. An empty set, or no
     * promotion with a matching ID, returns null.
     */
    public PackagePromotion getLatestPackagePromotion(DeliveryPackage dp) {
        try {
            SortedSet<PackagePromotion> promotions = transaction.getPackagePromotionsFor(dp.getId());
            PackagePromotion bestPromotion = null;
            Version bestPromotionVer = null;
            for (PackagePromotion promotion : promotions) {
                if (dp.getId().equals(promotion.getPackageID())) {
                    if (bestPromotion == null) {
                        bestPromotion = promotion;
                        bestPromotionVer = Version.parseVersion(promotion.getPackageVCVersion());
                    } else {
                        Version ver = Version.parseVersion(promotion.getPackageVCVersion());
                        if (bestPromotionVer.compareTo(ver)<0) {
                            bestPromotion = promotion;
                            bestPromotionVer = ver;
                        }
                    }
                }
            }
            return bestPromotion;
        } catch (Exception e) {
            throw new RuntimeException (e);
        }
    }
	 
    /**
     * Unlike the other lookups, this returns the transaction's set directly and lets any exception
     * pass through unwrapped.
     */
    public SortedSet<PackagePromotion> getPackagePromotions(DeliveryPackage dp) {
        return transaction.getPackagePromotionsFor(dp.getId());
    }

    public ServerRuntime getServerRuntime() {
        // Opens a separate transaction from ModelService rather than using the shared one; the
        // finally block unlocks it on every exit path.
        ModelTransaction t = ModelService.getInstance().beginTransaction();
        try {
            ServerRuntime runtime; 
            try {
                // The runtime is fetched with a null ID, and any failure is treated the same as
                // absence.
                runtime=t.getImmutable(ServerRuntime.class, null);
            }catch (Exception e) {
                runtime=null;
            }
            // Falls back to a new ServerRuntime, so this method never returns null.
            if(runtime==null)
                runtime = new ServerRuntime();
            
            return runtime;
        } finally {
            t.unlock();
        }
    }

	/**
	 * Returns all known delivery group IDs on the server.
	 */
	public Collection<String> getAllGroupIDs() {
		// Uses its own transaction, which is unlocked in finally even when the scan fails.
		ModelTransaction tr = ModelService.getInstance().beginTransaction();
		try {
			Set<String> groupIDs = new HashSet<String>();
			//Loop through Delivery group objects.
			for (Iterator<DeliveryGroup> iter = tr.getAllVersioned(
					com.privavik.pulse.common.delivery.model.group.DeliveryGroup.class).iterator(); iter
					.hasNext();) {
				com.privavik.pulse.common.delivery.model.group.DeliveryGroup group = iter.next();
				// Collecting into a set removes duplicate group IDs.
				groupIDs.add(group.getId());
			}
			return groupIDs;
		} catch (Exception e) {
			// Any failure discards the partial results and returns an immutable empty set, so
			// callers cannot tell an error from a server with no groups.
			return Collections.emptySet();
		} finally {
			tr.unlock();
		}
	}

	public String getRuntimeVersion() {
		//Create new File object.
		File properties = new File(ModelTransaction.getDataDirectory(),
				"core/sites/package-runtime/pulse-release.txt");
		// A missing file, or a path that is not a regular file, returns null without logging.
		if (!properties.isFile()) {
			return null;
		}
		//Try to load the input stream.
		try (FileInputStream in = new FileInputStream(properties)) {
			Properties p = new Properties();
			p.load(in);
			// Properties.getProperty returns null when the file lacks this key.
			return p.getProperty("pulse.build.qualifier");
		} catch (Exception e) {
			// Read or parse failures are logged as a warning and yield null instead of
			// propagating.
			DeliveryLog.io().log(Level.WARNING,
					"Unable to load pulse release properties file", e);
			return null;
		}
	}

	/**
	 * Returns the base URL for this server
	 */
	public String getEquivalentServerURL() {
		// Builds the URL for the root path "/" of the WSEND web service type.
		return DeliveryURLService.getURLTo(WSType.WSEND, "/");
	}

	public void contributeToBundleDeliveryPackage(DeliveryPackage dp, BundledDeliveryPackage bdp) {
		// Packs both delivery packages into one event and dispatches it through the
		// RuntimeEventBus singleton.
		RuntimeEventBus.getInstance().contributeToBundledDeliveryPackage(new ContributeToBundledDeliveryPackageEvent(dp, bdp));
	}

	public void contributeToPackageRuntimeConfiguration(
			DeliveryPackage dp,
			List<DeliveryPackageArgument> arguments, 
			List<DeliveryPackageArgument> otherArguments, 
			SortedSet<DeliveryPackageProperty> properties) {
		// Passes the argument lists and property set to the event as they are, so the bus handles
		// the caller's own collections.
		RuntimeEventBus.getInstance().contributeToPackageRuntimeConfiguration(new ContributeToPackageRuntimeConfigurationEvent(dp, arguments, otherArguments, properties));
	}

	public DeliveryPackage getPrincipalPackageFor(DeliveryPackage dp) {
		// Passes the shared transaction, so the delegation lookup reads the same model state as
		// the other lookups here.
		return AdvancedTeamDelegationHelper.getPrincipalPackageFor(dp, transaction);
	}

	/**
	 * Stream provider that has no streams.
	 */
	protected static final class EmptyStreamProvider implements IBinaryStreamProvider {
		@Override
		public Set<String> getStreamNames() {
			// The name set is always empty, consistent with getStreamByName rejecting every name.
			return Collections.emptySet();
		}

		@Override
		public InputStream getStreamByName(String name) throws IOException {
			// Every lookup fails with FileNotFoundException, using the requested name as the
			// message.
			throw new FileNotFoundException(name);
		}
	}
}
