/*
 * An admin web service that registers a package as principal, changes the delegation policy of a
 * registered principal, or removes it from the registry to make it standalone. It validates the
 * request and loads the target package and policy inside a ModelTransaction. Missing or secondary
 * packages are rejected. It then edits the PrincipalDeliveryPackages list taken from ModelCache in
 * place and saves it with tx.saveImmutable. Every exit from the try block, including early failure
 * returns, releases the transaction and schedules a scan-and-publish job in finally. The
 * validation return before the transaction does neither.
 */
package com.privavik.pulse.server.delivery.ws.delegation;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.text.MessageFormat;
import java.util.logging.Level;

public class PrincipalPackageChangesService
  extends AuthenticatedAdminWebService<PrincipalPackageChangesRequest,PrincipalPackageChangesResponse> {

	static final long serialVersionUID = 4027664227845355473L;

	public PrincipalPackageChangesService() {
		super( PrincipalPackageChangesRequest.class );
		
	}

	@Override
    protected ClientAuthorization getAuthorization(final PrincipalPackageChangesRequest request,
    		final AuthenticationKey key) {
		return  key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CHANGE_PASSWORD, request);
    }

	@Override
	protected PrincipalPackageChangesResponse invokeAuthenticated( final PrincipalPackageChangesRequest request ) throws Exception { 
		PrincipalPackageChangesResponse response = new PrincipalPackageChangesResponse();
		
		// The operation text is used only in log messages.
		String operation = request.isConvertToStandalone() ? "set principal package as standalone" : "set package as principal";
		// A target id and delegation policy are required even for the standalone conversion. This
		// check fails before a transaction exists, so no publish job is scheduled for such a
		// request.
		if (request.getTarget() == null || request.getTarget().getId() == null || request.getTarget().getDelegationPolicy() == null) {
			response.setSuccess(false);
			DeliveryLog.io().log(Level.SEVERE, "Invalid request to "+operation);
			return response;
		} 
				
		ModelTransaction tx = new ModelTransaction();
		try {
		 	// The cached registry object itself is mutated below, and then persisted through tx.
		 	PrincipalDeliveryPackages principalPackages = ModelCache.getInstance().getPrincipalPackages();
		 	
		 	DeliveryPackage pkg = tx.getVersioned(DeliveryPackage.class, request.getTarget().getId());
			// The policy is loaded for both operations, but a null policy is rejected only when
			// promoting a package to principal.
			DelegationPolicy dp = tx.getVersioned(DelegationPolicy.class, request.getTarget().getDelegationPolicy().getId());
			
		 	if (pkg == null || pkg.isSecondaryPackage()) {
		 		response.setSuccess(false);
				DeliveryLog.io().log(Level.SEVERE, "A delivery Package must exist and can not be a secondary package in order to "+operation);
		        return response;		 		
		 	}
		 	
		 	if (!request.isConvertToStandalone() && dp == null) {
		 		response.setSuccess(false);
				DeliveryLog.io().log(Level.SEVERE, "Invalid delegation policy");
		        return response;		    
			}
		 	
		 	PrincipalPackage principalPkg = principalPackages.getPrincipalPackage(request.getTarget().getId());
		 	// True when the target is already in the registry, false when it is not.
		 	boolean isNewPrincipalPackage = principalPkg != null;
		 	// Standalone conversion fails with an INFO log if the package is not registered.
		 	// Otherwise the entry is removed, and the registry is saved only when remove reports a
		 	// change.
		 	if (request.isConvertToStandalone()) {
		 		if (!isNewPrincipalPackage)  {
			 		response.setSuccess(false);
					DeliveryLog.io().log(Level.INFO, MessageFormat.format(
							"Package {0} was not found in principal packages list", request.getTarget().getId()));
			        return response;
			 	} else {
					if (principalPackages.getPrincipalPackages().remove(principalPkg)) {
						tx.saveImmutable(principalPackages);
					}
			 	}		 		
		 	} else {
		 		if (!isNewPrincipalPackage) {
				    // A new principal is stored both as the request's target object and as a
				    // principal record keyed by its id.
				    principalPackages.getPrincipalPackages().add(request.getTarget());
				    principalPackages.addPrincipalRecord(request.getTarget().getId());
				    tx.saveImmutable(principalPackages);
				} else {
					// Re-promoting with an equal policy is reported as a failure. A different
					// policy replaces the stored entry with the request's target object.
					if (principalPkg.getDelegationPolicy().equals(request.getTarget().getDelegationPolicy())) {
						response.setSuccess(false);
						DeliveryLog.io().log(Level.INFO, MessageFormat.format(
								"Package {0} is already principal", request.getTarget().getId()));
				        return response;
					}
					
					if (principalPackages.getPrincipalPackages().remove(principalPkg)) {
						principalPackages.getPrincipalPackages().add(request.getTarget());
						tx.saveImmutable(principalPackages);
					}
				} 
			}
		} catch (Exception E) {
			// Any exception produces a failure response; the finally block still unlocks and
			// schedules publishing.
			DeliveryLog.io().log(Level.SEVERE, MessageFormat.format(
					"Unable to mark {0} as principal", request.getTarget().getId()), E);
            response.setSuccess(false);
            return response;
		}
        finally {
        	tx.unlock();
      	    // Publishing of system-config runs on every path through the try block, including the
      	    // failures that return inside it.
      	    new ScanAndPublishJob(null, new String[] { "system-config" }).schedule();
        }
		
 		// Reached only when no branch returned early.
 		response.setSuccess(true);		
		return response;
	}
}
