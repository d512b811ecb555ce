/*
 * Works out which delivery packages a promoted model object affects, and for a library change
 * which environmental policies too, then auto-commits each one so it shows as needing promotion
 * again. doRun picks a matcher by the object's runtime type, or runs a server-startup check when
 * the object is null. Each matcher fills the shared updated list and returns the commit comment.
 * Every affected object is then committed through CommitService with an empty stream, and the
 * committed objects go out in one staged-for-promotion event. run then rescans the collected paths
 * and publishes a sync event, and doRun unlocks the supplied transaction whatever the outcome.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.api.event.ImpactedPackagesStagedForPromotionEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.common.DirectoryStructureServices;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

public class DetermineImpactedPackagesJob extends Job {

	/**
	 * Null selects the server-startup check in doRun; an object of any type not handled there
	 * makes doRun return false without reading anything.
	 */
	private ModelObject packageImpactingPromotedObject;
	/**
	 * Read by doRun and the matchers and unlocked in doRun's finally block, so the caller gives up
	 * this lock when the job runs.
	 */
	private ModelTransaction transaction;
	/**
	 * Directories rescanned by run; seeded from the constructor and grown by doRun, so it ends up
	 * holding the constructor paths plus "metavc" once any impacted object yields an id.
	 */
	private Set<String> pathsToScan;

	public DetermineImpactedPackagesJob(ModelObject packageImpactingPromotedObject, ModelTransaction transaction) {
		this(packageImpactingPromotedObject, transaction, new String[0]);
	}
	
	/**
	 * A null varargs array leaves the set empty, and duplicate paths collapse because it is a set.
	 */
	public DetermineImpactedPackagesJob(ModelObject packageImpactingPromotedObject, ModelTransaction transaction, String ... paths) {
		super("determine-impacted");
		this.packageImpactingPromotedObject = packageImpactingPromotedObject;
		this.transaction = transaction;
		this.pathsToScan = new HashSet<String>();
		if (paths != null) {
		  pathsToScan.addAll(Arrays.asList(paths));
		}
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// A rescan happens when doRun found impacted objects or paths were given up front; with
		// doRun false and no paths, nothing is scanned or published, and the job returns OK either
		// way.
		if (doRun() || !pathsToScan.isEmpty()) {
			AdminConsoleDirectoryService.getInstance().scanForChanges(
					pathsToScan.toArray(new String[pathsToScan.size()]));
			
			EventsService.getInstance().publish(new SyncEvent());
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns true whenever at least one impacted object was found, even if every commit
	 * afterwards fails, since only the found list is checked.
	 */
	public boolean doRun() {
		List<VersionedModelObject> updated = new ArrayList<VersionedModelObject>();
		String message;
		try {
			List<DeliveryPackage> packages = transaction.getAllVersioned(DeliveryPackage.class);
			
			// Without a model object this runs at server startup: packages whose latest
			// promotion was made by a different server version are checked for promotion.
			if( this.packageImpactingPromotedObject == null ) { // server upgrade...
				message = determineImpactedPackagesOnServerStartup(packages, updated);
			} else if (packageImpactingPromotedObject instanceof License) {
				message = determineImpacted((License)packageImpactingPromotedObject, packages, updated);
			} else if (packageImpactingPromotedObject instanceof AccessPolicy) {
				message = determineImpacted((AccessPolicy)packageImpactingPromotedObject, packages, updated);
			} else if (packageImpactingPromotedObject instanceof SecurityPolicy) {
				message = determineImpacted((SecurityPolicy)packageImpactingPromotedObject, packages, updated);
			} else if (packageImpactingPromotedObject instanceof ThirdPartyLibraryVersion) {
				List<EnvironmentalPolicy> envPolicys = transaction.getAllVersioned(EnvironmentalPolicy.class);
				message = determineImpacted((ThirdPartyLibraryVersion)packageImpactingPromotedObject, packages, updated, envPolicys);
			} else if (packageImpactingPromotedObject instanceof SoftwarePackVersion) {
				message = determineImpacted((SoftwarePackVersion)packageImpactingPromotedObject, packages, updated);
			} else if (packageImpactingPromotedObject instanceof EnvironmentalPolicy) {
				message = determineImpacted((EnvironmentalPolicy)packageImpactingPromotedObject, packages, updated);
			} else {
				return false;
			}
		} catch (Exception e) {
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
					"Unable to read expected objects for " + packageImpactingPromotedObject, e);
			return false;
		} finally {
			transaction.unlock();
		}
		// An empty list also covers the pack matcher's "" returns for ignored pack versions, so no
		// commit or event follows.
		if (updated.isEmpty()) {
			return false;
		}
		SortedSet<VersionedModelObject> objs = new TreeSet<>();
		for (VersionedModelObject obj : updated) {
      String id;
      try {
        // The impacted objects are reached only as VersionedModelObject here, so getId is looked
        // up by reflection; an object without it is logged and skipped.
        id = (String)obj.getClass().getMethod("getId").invoke(obj);
      } catch (Exception e) {
        DeliveryLog.io().log(Level.WARNING, "Can not promote impacted change", e);
        continue;
      }
      CommitRequest request = new CommitRequest();
      request.setAuthentication(new AuthenticationKey());
      request.getAuthentication().setUser("system");
      request.setComment(message);
      request.setCurrentVersion("0.0.0");
      MetaDataPath metaData = obj.getClass().getAnnotation(MetaDataPath.class);
      // The target is the annotation base plus the id, e.g. base "packs" and id "p1" give
      // "packs/p1"; the annotation is read from the concrete class.
      request.setDirectoryPath(metaData.base() + "/" + id);
      // Added before the commit is tried, so a failed commit still leads to a rescan of metavc.
      pathsToScan.add("metavc");
      
      // An automatic commit of an impacted object stores no file content
      request.setStreamProvider(PackagePromoteDependencyProvider.EMPTY_PROVIDER);
      try {
        // A failing commit is logged and leaves the object out of objs, so the event lists only
        // committed objects while the log below counts all found ones.
        new CommitService(false, false).invokeAuthenticated(request);
        objs.add(obj);
      } catch (Exception e) {
        DeliveryLog.io().log(Level.WARNING, "Unable to auto-commit promoted package to indicate promotion should be available again", e);
      }
		}
		RuntimeEventBus.getInstance().postImpactedPackagesStagedForPromotion(
		    new ImpactedPackagesStagedForPromotionEvent(objs, packageImpactingPromotedObject));
		if (packageImpactingPromotedObject != null) {
			DeliveryLog.io().log(Level.INFO, "Commit of " + packageImpactingPromotedObject + " impacted "
			    + updated.size() + " delivery packages; marking packages as needing promotion");
		} else {
			DeliveryLog.io().log(Level.INFO, "Server upgrade impacted "
          + updated.size() + " delivery packages; marking packages as needing promotion");
		}
		return true;
	}

	/**
	 * Every package is impacted, whatever the license holds.
	 */
	private String determineImpacted(License license, List<DeliveryPackage> packages, List<VersionedModelObject> updated) {
		updated.addAll(packages);
		return "Non-evaluation license activated";
	}
	
	/**
	 * Only packages whose environmental policy has the same id match; packages flagged by the
	 * pack-version utility and packages without such a policy are skipped. A per-package error is
	 * logged and the loop goes on.
	 */
	private String determineImpacted(EnvironmentalPolicy policy, List<DeliveryPackage> packages,
			List<VersionedModelObject> updated) {
		for (DeliveryPackage dp:packages) {
			try {
				if (JetBrainsPackVersionUtil.isJetBrainsPackage(dp)) {
					continue;
				}
				if (dp.getPolicies().getEnvironmentalPolicy() == null) {
					continue;
				}
				if (!dp.getPolicies().getEnvironmentalPolicy().getId().equals(policy.getId())) {
					continue;
				}
				updated.add(dp);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, 
						"Unable to determine impact of change [" +
						policy.getTitle()+"] for [" + dp.getId() + "]",
						e);
			}
		}
		return "In-use environment policy changed: " + policy.getTitle();
	}
	
	private String determineImpacted(AccessPolicy policy, List<DeliveryPackage> packages,
			List<VersionedModelObject> updated) {
		for (DeliveryPackage dp:packages) {
			try {
				// Any exception while reading this package's policy is logged and the loop moves
				// to the next package.
				if(dp.getPolicies().getAccessPolicy().getId().equals(policy.getId())) {
					updated.add(dp);
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, 
				    "Unable to determine impact of change [" +
				    policy.getTitle()+"] for [" + dp.getId() + "]",
				    e);
			}
		}
		return "In-use access policy changed: " + policy.getTitle();
	}
	
	private String determineImpacted(SecurityPolicy policy, List<DeliveryPackage> packages,
			List<VersionedModelObject> updated) {
		for (DeliveryPackage dp:packages) {
			try {
				// Same id match as for access policies, applied to the security policy.
				if(dp.getPolicies().getSecurityPolicy().getId().equals(policy.getId())) {
					updated.add(dp);
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, 
						"Unable to determine impact of change [" +
				policy.getTitle()+"] for [" + dp.getId() + "]",
						e);
			}
		}
		return "In-use security policy changed: " + policy.getTitle();
	}
	
	/**
	 * A package matches when one of its included IUs comes from a library with this library's id
	 * and carries no version or the empty version; break stops at the first such IU so each
	 * package is added once. The extraSoftwares parameter holds environmental policies, whose
	 * extra software is checked the same way and which are added themselves.
	 */
	private String determineImpacted(ThirdPartyLibraryVersion version, List<DeliveryPackage> packages,
			List<VersionedModelObject> updated, List<EnvironmentalPolicy> extraSoftwares) {
		for (DeliveryPackage dp:packages) {
			try {
				if (dp.getIncludedIUs() == null) {
					continue;
				}
				for (DeliveryPackageIncludeExposedIU exposed: dp.getIncludedIUs()) {
					if (exposed.getFrom() != DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY) {
						continue;
					}
					if (!exposed.getReference().equals(version.getId())) {
						continue;
					}
					// A set version such as 2.1.0 leaves the package unaffected, while null or the
					// empty version lets it match.
					if (exposed.getVersion() != null && !Version.emptyVersion.equals(exposed.getVersion())) {
						continue;
					}
					updated.add(dp);
					break;
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, 
						"Unable to determine impact of change [" +
						version.getTitle()+"/" + version.getVersion() + "] for package [" + dp.getId() + "]",
						e);
			}
		}
		
		// A match here adds the policy itself, not a package, so its commit goes to the policy
		// class's own metadata path.
		for (EnvironmentalPolicy extraSoftware: extraSoftwares) {
      try {
        if (extraSoftware.getExtraSoftware() == null || extraSoftware.getExtraSoftware().getIncludedIUs() == null) {
          continue;
        }
        for (DeliveryPackageIncludeExposedIU exposed: extraSoftware.getExtraSoftware().getIncludedIUs()) {
          if (exposed.getFrom() != DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY) {
            continue;
          }
          if (!exposed.getReference().equals(version.getId())) {
            continue;
          }
          if (exposed.getVersion() != null && !Version.emptyVersion.equals(exposed.getVersion())) {
            continue;
          }
          updated.add(extraSoftware);
          break;
        }
      } catch (Exception e) {
        DeliveryLog.io().log(Level.WARNING, 
            "Unable to determine impact of change [" +
            version.getTitle()+"/" + version.getVersion() + "] for library [" + extraSoftware.getId() + "]",
            e);
      }
    }
		return "In-use third-party library imported: " + version.getTitle() + " v" + version.getVersion();
	}
	
	/**
	 * A package matches if this pack is its primary pack, or a secondary pack, with no explicit
	 * versions, or if one of its included IUs comes from this pack with no set version. Returning
	 * "" with nothing added makes doRun stop without commits.
	 */
	private String determineImpacted(SoftwarePackVersion version, List<DeliveryPackage> packages,
			List<VersionedModelObject> updated) {
	  
	  // The discovery pack never marks packages as impacted.
	  if ("eclipse-discovery".equals(version.getId())){
	    return "";
	  }
	
	  if (!isLatestPackVersion(version)) {
	    // Only the latest version of a pack impacts packages.
	    return "";
    }
		for (DeliveryPackage dp:packages) {
			try {
				DeliveryPackageReferencedPack configReferencedPack = null;
				// A package whose primary pack matches never has its secondary packs checked.
				if (AdvancedTeamDelegationHelper.getPrimaryPack(dp).getId().equals(version.getId())) {
					configReferencedPack = AdvancedTeamDelegationHelper.getPrimaryPack(dp);
				} else {
					SortedSet<DeliveryPackageReferencedPack> packs = AdvancedTeamDelegationHelper.getSecondaryPacks(dp, transaction);
					if (packs != null) {
						// With no break, the last secondary pack with a matching id is the one
						// used.
						for (DeliveryPackageReferencedPack aPack:packs) {
							if (aPack.getId().equals(version.getId())) {
								configReferencedPack = aPack;
							}
						}
					}
				}

				// A referenced pack with explicit versions does not match here, but the IU check
				// below still runs for it.
				if (configReferencedPack != null) {
					// a referenced pack without explicit versions follows the latest pack version
          DeliveryPackagePackVersions packVersions = configReferencedPack.getVersions();
          if (packVersions == null || packVersions.getVersions() == null
              || packVersions.getVersions().isEmpty()) {
            updated.add(dp);
            continue;
          }
				} 

				if (dp.getIncludedIUs() == null) {
					continue;
				}
				for (DeliveryPackageIncludeExposedIU exposed: dp.getIncludedIUs()) {
					if (exposed.getFrom() != DeliveryPackageIncludeExposedIU.IncludeFrom.PACK) {
						continue;
					}
					if (!exposed.getReference().equals(version.getId())) {
						continue;
					}
					if (exposed.getVersion() != null && !Version.emptyVersion.equals(exposed.getVersion())) {
						continue;
					}
					updated.add(dp);
					break;
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to determine impact of change [" +
						version.getBranding().getTitle()+"] for [" + dp.getId() + "]",
						e);
			}
		}
		return "In-use software pack installed: " + version.getBranding().getTitle() + " v" + version.getBranding().getVersion();
	}
	
  /**
   * A version counts as latest when no version of its pack compares greater, so equal versions
   * still pass; e.g. with 1.0.0 and 1.2.0 stored, 1.2.0 is latest and 1.0.0 is not. An unreadable
   * or missing pack gives false.
   */
  public boolean isLatestPackVersion(SoftwarePackVersion version) {
      SoftwarePack pack = null;
      try {
        pack = transaction.getComposite(SoftwarePack.class, version.getId());
      } catch (Exception e) {
        DeliveryLog.io().log(Level.WARNING, "Unable to read Software Pack Version " +
            version.getId(), e);
        return false;
      } 
      if (pack == null) {
        return false;
      }
      for (SoftwarePackVersion aVersion:pack.getVersions()) {
        if (aVersion.getVersion().compareTo(version.getVersion()) > 0) {
          return false;
        }
      }
      return true;
	}
  
  /**
   * Returns the latest package promotions for each package. If for example 
   * three promotions exist for a package whose versions are 1.0.0, 2.0.0, and 1.2.0,
   * the package promotion for 2.0.0 will be returned.
   */
  private SortedSet<PackagePromotion> getPackageLatestPromotions() {
    SortedSet<PackagePromotion> ppRet = new TreeSet<PackagePromotion>(); 
    
    SortedSet<PackagePromotion> currentPromotions = null;
    // Opens its own transaction rather than using the field one, and releases it in finally.
    ModelTransaction transaction = ModelService.getInstance().beginTransaction();
    try {
      currentPromotions = transaction.getAllCurrentPackagePromotions();
    } catch(Exception e) {
      // unreadable promotions are treated as none
    } finally {
      transaction.unlock();
    }

    if(currentPromotions != null) {
      Map<String, PackagePromotion> latestPromotionVCVersionForPackageID = 
          new HashMap<String, PackagePromotion>();
      
      for (PackagePromotion currPromotion : currentPromotions) {
        // Only a strictly greater version replaces the kept promotion, so among equal versions the
        // first one seen stays. A version string that fails to parse throws out of this method up
        // to doRun's catch.
        if(latestPromotionVCVersionForPackageID.containsKey(currPromotion.getPackageID())) {
          Version prevPackageVersion = 
              Version.parseVersion(latestPromotionVCVersionForPackageID.get(currPromotion.getPackageID()).getPackageVCVersion());
          
          Version currPromotionVersion = 
              Version.parseVersion(currPromotion.getPackageVCVersion());
          
          if(currPromotionVersion.compareTo(prevPackageVersion) > 0) {
            latestPromotionVCVersionForPackageID.put(currPromotion.getPackageID(), currPromotion);            
          }
        } else {
          latestPromotionVCVersionForPackageID.put(currPromotion.getPackageID(), currPromotion);
        }
      }
      ppRet.addAll(latestPromotionVCVersionForPackageID.values());
    }
    return ppRet;
  }
  
  /**
   * Examines only promotions recorded under a different server version; each one is matched to its
   * package and then either queued for commit or reported as already pending. The returned message
   * names the running server version.
   */
  private String determineImpactedPackagesOnServerStartup(List<DeliveryPackage> packages, List<VersionedModelObject> updated) {
    
    /*
     * Before iterating over all of the packages we first need to query all of the package
     * promotions and find the package promotion with the highest version since we really 
     * only care about the latest default package in order to know if its diverged from the
     * version of SDC that we're running.
     */
    
    SortedSet<PackagePromotion> storedPackagePromotions = getPackageLatestPromotions();
    
    DeliveryLog.io().log(Level.INFO,
        "Checking for packages that need update; checking {0} packages against {1} promotions",
        new Object[] { packages.size(), storedPackagePromotions.size() });
    
    SortedSet<DeliveryPackage> notUpdatedPackages = new TreeSet<DeliveryPackage>();
    for(PackagePromotion currProcessedPackage : storedPackagePromotions) {
      // A promotion with no recorded server version compares as the empty version, so it is
      // processed unless the running server version is also empty.
      Version processedVersion = 
          currProcessedPackage.getSdcServerVersion() == null ? Version.emptyVersion :  
            currProcessedPackage.getSdcServerVersion();
      if (processedVersion.compareTo(Activator.getServerVersion()) == 0) {
        continue;
      }
      // A failure for one promotion is logged and the remaining promotions are still checked.
      try {
        addPackageForPromotionIfNeeded(packages, updated, currProcessedPackage,
        		notUpdatedPackages);
      } catch (Exception e) {
        DeliveryLog.io().log(Level.WARNING, 
            "Unable to determine impacted promotions on server startup", e);
      }
    }
    if (!notUpdatedPackages.isEmpty()) {
      DeliveryLog.io().log(Level.INFO, "Server upgrade would impact the following "
      		+ "packages however they are already pending promotion" + toNewlineString(notUpdatedPackages));
    }
    return "SDC Server upgraded to "+Activator.getServerVersion().toString();
  }
  
  /**
   * Puts each package on its own line as "title (id)", e.g. "\nCore (p1)". The leading newline
   * makes the list start below the log text, and the buffer is presized at 25 characters per
   * package.
   */
  private String toNewlineString(SortedSet<DeliveryPackage> packages) {
    StringBuffer result = new StringBuffer(packages.size()*25);
    for (DeliveryPackage pack:packages) {
      result.append("\n");
      result.append(pack.getBranding().getTitle());
      result.append(" (");
      result.append(pack.getId());
      result.append(")");
    }
    return result.toString();
  }

  /**
   * Handles the first package whose id equals the promotion's package id, then returns. A package
   * whose latest commit is a promoted version goes to updated; otherwise it goes to pendingPacks.
   * The log at the end is reached only when no package matches.
   */
  private void addPackageForPromotionIfNeeded(List<DeliveryPackage> packages,
      List<VersionedModelObject> updated, PackagePromotion currProcessedPackage,
      SortedSet<DeliveryPackage> pendingPacks)
		  throws DeliverySerializationException {
    // The data directory comes from a system property and is read again for each promotion.
    IPath dataDir = new Path(getDataDirectory().getAbsolutePath());
    for(DeliveryPackage dp : packages) {
      if(dp.getId().equals(currProcessedPackage.getPackageID())) {
    	// If the package is pending promotion from a previous change that impacts it, we should
    	// not add it back
    	if (needsPromotion(dp, dataDir)) {
          DeliveryLog.io().log(Level.WARNING, "Server upgrade impacts {0}; marking package as promotable "
          		+ "for new version", dp);
          updated.add(dp);
    	} else {
    	  pendingPacks.add(dp);
    	}
        return;
      }
    }
    DeliveryLog.io().log(Level.INFO, "Server upgrade could impact {0}; however the corresponding "
        + "package could not be found (package may be deleted)", currProcessedPackage.getPackageID());          
  }

  /**
   * Takes the newest child directory under the package's content root in metavc, unmarshals its
   * vc.meta commit record and returns that commit's promoted-version flag.
   */
  private boolean needsPromotion(DeliveryPackage dp, IPath dataDir) throws DeliverySerializationException {
	  File packDir = DirectoryStructureServices.getLastestChildDirectory(dataDir.append(dp.getContentProvider().getRoot().getPathInMetaVC()).toFile());
	  File commitFile = new File(packDir, "vc.meta");
	  Commit commit = DeliveryMarshaller.getInstance().unmarshalFromFile(Commit.class, commitFile, false);
	  return commit.isPromotedVersion();
  }

  private File getDataDirectory() {
	  return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
  }
}
