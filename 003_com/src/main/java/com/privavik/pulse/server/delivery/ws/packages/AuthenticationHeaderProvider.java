/*
 * Decides, per request, whether a response for one bundled package gets a Package-Authenticate
 * header saying why access is refused. The caller id is resolved through AuthenticationService:
 * system admins never get the header, and missing or unknown users always do. Otherwise the
 * package's authentication level picks the check: AUTHENTICIATED accepts any resolved user,
 * RESTRICTED needs membership in one of the package's groups from ModelCache, and ADMINS_ONLY
 * needs admin rights in one of them.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.util.SortedSet;

import javax.servlet.http.HttpServletResponse;

public class AuthenticationHeaderProvider implements IHeaderProvider {
	
	private BundledDeliveryPackage deliveryPackage;
	
	public AuthenticationHeaderProvider(BundledDeliveryPackage deliveryPackage) {
		this.deliveryPackage = deliveryPackage;

	}
	
	/**
	 * The string argument is used as a user id, and a null one gets the header without any lookup.
	 */
	public void addHeaders(String userId, HttpServletResponse response) {		
		
		if (userId == null) {			
			response.setHeader("Package-Authenticate", "This package is a private package " );
			return;
		}

		ResolvedUser resolvedUser = AuthenticationService.getInstance().getResolvedUser(userId);
		
		if (resolvedUser != null && resolvedUser.isSystemAdmin()) {
			return;
		}

		if (resolvedUser == null) {			
			response.setHeader("Package-Authenticate", "This package is a private package " );
			return;
		}
		
		if (deliveryPackage.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.AUTHENTICIATED) {
			return;
		}
		
		// Levels other than the three tested here fall through both branches and set no header.
		SortedSet<String> groupIds = ModelCache.getInstance().getGroupsFor(deliveryPackage);
		
		// One shared group is enough: with package groups {a, b} and user groups {c, b}, the loop
		// returns at b and sets no header.
		if (deliveryPackage.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.RESTRICTED) {
			// check to see if the user is in the groups
			for (String userGroupId : resolvedUser.getMembersOfGroups()) {
				if (groupIds.contains(userGroupId)) {
					return;
				}
			}
			// no... set the message
			response.setHeader("Package-Authenticate", "You no longer have access to this package; login as a different user.");
		
		} else if (deliveryPackage.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.ADMINS_ONLY) {		
			// check to see if the user is in the groups
			for (String adminGroupId : resolvedUser.getAdminsOfGroups()) {
				if (groupIds.contains(adminGroupId)) {
					return;
				}
			}			
			response.setHeader("Package-Authenticate", "This package is for admins only; login as an admin.");
		}
	}
	
		
}
