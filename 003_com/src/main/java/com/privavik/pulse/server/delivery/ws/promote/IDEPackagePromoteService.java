/*
 * Queues or directly performs promotion of a delivery package. A secondary package is first merged
 * with its principal package, using a provider that loads software packs through the same
 * transaction. A non-deleted, non-secondary package listed among the principal packages takes the
 * delegation path. If its delegation policy requires installing the primary package, or that check
 * fails, a promote job is queued and a listener is registered to promote secondary packages.
 * Otherwise a promotion.xml record of source versions is written, an artifacts scan is scheduled
 * and secondary promotion is scheduled at once. Every other package gets a plain promote job
 * queued.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.delegation.DelegatedPackagesMergeTool;
import com.privavik.pulse.common.delivery.model.delegation.IDeliveryPackgeMergeContentProvider;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSourceVersion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSources;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.Status;

public class IDEPackagePromoteService implements IPackagePromoteService {  
    
    /**
     * Always returns false, since the work is either queued or, on the non-queued delegation path,
     * written here with secondaries scheduled asynchronously.
     */
    @Override
    public boolean promotePackage(DeliveryPackage dp, String vcVersion, boolean force, ModelTransaction transaction) throws Exception {
        // The merged result replaces dp, so the delegation test and the queued job both work on
        // the merged package.
        if ( dp.isSecondaryPackage() ) {
        	dp = DelegatedPackagesMergeTool.mergePackages( dp,
        		transaction.getVersioned(DeliveryPackage.class, dp.getPrincipalPackageId().getId(), false),
        		ModelCache.getInstance().getAllGroups(), new DeliveryPackageMergePackContentProvider(transaction) );
        }        
        
        // Short-circuit order means deleted or secondary packages never trigger the
        // principal-package lookup; a failed lookup counts as not principal, so the package falls
        // back to a plain queued job.
        boolean delegation = !dp.isDeleted() && isTopLevelPackage(dp) && isPrincipalPackage(dp, transaction);
        
        PromoteIDEPackageJob job = null;
        if (delegation) {
            job = processPromoteWithDelegation(dp, vcVersion, force, transaction);
        } else {
            job = new PromoteIDEPackageJob(dp, vcVersion, transaction, force);
        }
        // job is null only when the delegation path already wrote the promotion itself.
        if (job != null) {
            PackagePromoteQueueService.getInstance().addPromoteWork(job);
        }
        return false;
    }
    
    /**
     * Returns the principal's job for the caller to queue, or null when the promotion was
     * completed here without the queue.
     */
    private PromoteIDEPackageJob processPromoteWithDelegation(DeliveryPackage dp, String vcVersion, boolean force, ModelTransaction transaction) throws Exception {
        PromoteIDEPackageJob job = null;
        
        // Any failure while reading the delegation policy yields true, so errors fall back to the
        // queued route.
        boolean createQueue = shouldAddWorkToQueue(dp, transaction);
        if (createQueue) {
            // Here secondary promotion is left to an events listener, while the principal job is
            // handed back for queuing.
            EventsService.getInstance().addListener(new PromoteSecondaryPackagesJob(dp.getId(), force));
            job = new PromoteIDEPackageJob(dp, vcVersion, transaction, force);
        } else {
            // The record is written synchronously before the secondary job is scheduled.
            createPromotion(dp, vcVersion, transaction);
            new PromoteSecondaryPackagesJob(dp.getId(), force).schedule();
        }
        
        return job;
    }
    
    /**
     * Writes the promotion record to <data
     * dir>/artifacts/promoted-packages/<id>/<vcVersion>/promotion.xml; for id "p1" and vcVersion
     * "5" that is artifacts/promoted-packages/p1/5/promotion.xml, with status OK set at the start.
     */
    private void createPromotion(DeliveryPackage dp, String vcVersion, ModelTransaction transaction) throws Exception {
        PackagePromotion promotion = new PackagePromotion();
        promotion.setSdcServerVersion(Activator.getServerVersion());
        promotion.setPackageID(dp.getId());
        promotion.setPackageVCVersion(vcVersion);
        promotion.setPromotionStartedAt(System.currentTimeMillis());
        promotion.setStatus(Status.OK_STATUS);
        promotion.setServerRelativeURIPath("/pulse/delivery/get/package/" + dp.getId() + "/");
        
        promotion.setSources( calculateSources( dp, transaction ) );
        
        // If the data dir property is unset, new File(null) throws NullPointerException and no
        // record is written.
        File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
        File promotionDir = new File(dataDir, "artifacts/promoted-packages/" + dp.getId() + "/" + vcVersion);
        
        // mkdirs also creates any missing parent folders of the package and version path.
        if (!promotionDir.exists()) {
            promotionDir.mkdirs();
        }
        DeliveryMarshaller.getInstance().marshalToFile(promotion, new File(promotionDir, "promotion.xml"));
        
        // Scheduled only after marshalling, so the artifacts scan can pick up the new
        // promotion.xml.
        ScanAndPublishJob scanJob = new ScanAndPublishJob(null, new String[]{"artifacts"});
        scanJob.schedule();
    }

    /**
     * Records the id and VC version of each referenced access, environmental and security policy,
     * the marketplace and the package itself. Only the access and security IDValue objects are
     * assumed present; the environmental value itself may be null.
     */
    private PackageSources calculateSources( DeliveryPackage dp, ModelTransaction transaction ) throws Exception {
		PackageSources result = new PackageSources();
	
		String policyId = dp.getPolicies().getAccessPolicy().getId();
		if( policyId != null ) {
			AccessPolicy accessPolicy = transaction.getVersioned(AccessPolicy.class, policyId);
			IVersionedContentProvider cp = accessPolicy.getContentProvider();
			PackageSourceVersion policyVersion = new PackageSourceVersion( policyId, cp.getVCVersion() );			
			result.setAccessPolicy(policyVersion);
		}
		
		IDValue environmentalPolicyValue = dp.getPolicies().getEnvironmentalPolicy();
		if( environmentalPolicyValue != null ) {
			String environmentalPolicyId = environmentalPolicyValue.getId();
			if( environmentalPolicyId != null ) {
				EnvironmentalPolicy environmentPolicy = transaction.getVersioned(EnvironmentalPolicy.class, environmentalPolicyId);
				IVersionedContentProvider cp = environmentPolicy.getContentProvider();
				PackageSourceVersion policyVersion = new PackageSourceVersion( environmentalPolicyId, cp.getVCVersion() );
				result.setEnvironmentalPolicy(policyVersion);
			}
		}
		
		// policyId is reused for the security policy lookup.
		policyId = dp.getPolicies().getSecurityPolicy().getId();
		if( policyId != null ) {
			SecurityPolicy securityPolicy = transaction.getVersioned(SecurityPolicy.class, policyId);
			IVersionedContentProvider cp = securityPolicy.getContentProvider();
			PackageSourceVersion policyVersion = new PackageSourceVersion(policyId, cp.getVCVersion());
			result.setSecurityPolicy(policyVersion);
		}
				
		DeliveryPackageMarketplace dpm = dp.getMarketplace();
		// A marketplace is recorded only when one is set, not disabled and found in the
		// transaction.
		if( dpm != null && !dpm.hasDisabled() ) {
			Marketplace marketplace = transaction.getVersioned(Marketplace.class, dpm.getMarketplaceId());
			if( marketplace != null ) {
				IVersionedContentProvider cp = marketplace.getContentProvider();
				result.setMarketplace(new PackageSourceVersion( dpm.getMarketplaceId(), cp.getVCVersion()));
			}
		}
		
		// The package's own version is always recorded, whatever policies are present.
		IVersionedContentProvider cp = dp.getContentProvider();
		result.setDeliveryPackage(new PackageSourceVersion(dp.getId(), cp.getVCVersion()));
        
		return result;	
	}
    
    /**
     * Any exception, for example a missing principal entry or delegation policy, is logged and
     * treated as true, so the package still goes through the queue.
     */
    private boolean shouldAddWorkToQueue(DeliveryPackage dp, ModelTransaction transaction) {
        try {
            PrincipalDeliveryPackages principals = getPrincipalPackages(transaction);
            PrincipalPackage principal = principals.getPrincipalPackage(dp.getId());
            DelegationPolicy policy = transaction.getVersioned(DelegationPolicy.class, principal.getDelegationPolicy().getId());
            return policy.hasInstallPrimaryPackage();
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE, "Error while checking for delegation policy", e);
            return true;
        }
    }
    
    /**
     * True only when the principal list loads and contains an entry for dp's id.
     */
    private boolean isPrincipalPackage(DeliveryPackage dp, ModelTransaction transaction) {
        PrincipalDeliveryPackages principals = getPrincipalPackages(transaction);
        if (principals == null) {
            return false;
        }
        PrincipalPackage principalPackage = principals.getPrincipalPackage(dp.getId());
        if (principalPackage == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns null after logging if the load fails; isPrincipalPackage checks for null, while
     * shouldAddWorkToQueue relies on its own catch.
     */
    private PrincipalDeliveryPackages getPrincipalPackages(ModelTransaction transaction) {
        PrincipalDeliveryPackages principals = null;
        try {
            principals = transaction.getImmutable(PrincipalDeliveryPackages.class, null);
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE, "Error while checking for secondary packages", e);
        }
        return principals;
    }
    
    private boolean isTopLevelPackage(DeliveryPackage dp) {
        if (dp.isSecondaryPackage()) {
            return false;
        }
        return true;
    }
    
    /**
     * Supplies software packs to the merge tool by composite lookup in the given transaction; a
     * failed lookup is logged and yields null instead of throwing.
     */
    private static class DeliveryPackageMergePackContentProvider implements IDeliveryPackgeMergeContentProvider {
		
		private ModelTransaction transaction;
		
		public DeliveryPackageMergePackContentProvider( ModelTransaction transaction ) {
			this.transaction = transaction;
		}

		@Override
		public SoftwarePack getPackByID(String packID) {
			try {
				return transaction.getComposite(SoftwarePack.class, packID);
			}
			catch (Exception e) {
				DeliveryLog.io().log(Level.SEVERE, "Can not get software pack " + packID, e);
			}
			return null;
		}
		
	}
}
