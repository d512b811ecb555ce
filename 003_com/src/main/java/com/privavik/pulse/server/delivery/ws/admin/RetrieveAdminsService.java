/*
 * Lists the admins for an authenticated request. The source depends on whether a registered
 * external users extension supports SYSTEM_ADMIN_MANAGEMENT. On the external path, the extension's
 * admin lookup is turned into ResolvedUser entries through AuthenticationService. On the internal
 * path, each model user is checked against the system admin list and against every non-deleted
 * group in which they hold an admin capability. Both paths collect into a sorted set and report
 * failures as an ERROR status with the UNKNOWN admin-login code rather than throwing.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.extension.user.ExternalUserCapability;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RetrieveAdminsService
		extends
		AuthenticatedAdminWebService<RetrieveAdminsRequest, RetrieveAdminsResponse> {

	private static final long serialVersionUID = 5006251927029678936L;

	public RetrieveAdminsService() {
		super(RetrieveAdminsRequest.class);
	}

	@Override
	protected RetrieveAdminsResponse invokeAuthenticated(
			RetrieveAdminsRequest request) throws Exception {
		DeliveryExternalUsersExtension extension = (DeliveryExternalUsersExtension) DeliveryServerExtensionRegistry
				.getInstance().getExtension(DeliveryExternalUsersExtension.class);
		if (extension != null
				&& extension.supports(ExternalUserCapability.SYSTEM_ADMIN_MANAGEMENT)) {
			return getAdminsExternally(extension);
		}

		return getAdminsInternally();
	}

	private RetrieveAdminsResponse getAdminsExternally(
			DeliveryExternalUsersExtension extension) {
		// When the lookup returns no user set, the response goes back with no admins set and no
		// error status.
		DeliveryExternalUserLookupResponse lookupResponse = extension
				.lookupAdmins(new DeliveryExternalUserLookupRequest(null));

		RetrieveAdminsResponse response = new RetrieveAdminsResponse();

		SortedSet<DeliveryExternalUser> externalUsers = lookupResponse.getUsers();
		if (externalUsers != null) {
			SortedSet<ResolvedUser> admins = new TreeSet<ResolvedUser>();
			// One failing conversion discards every admin collected so far and returns only the
			// error status.
			try {
				for (DeliveryExternalUser externalUser : externalUsers) {
					admins.add(AuthenticationService.getInstance()
							.toAuthenticatedResolvedUser(externalUser, extension));
				}
			} catch (Exception e) {
				DeliveryLog
						.io()
						.log(Level.SEVERE,
								"Server extension " + extension.getClass().getName()
										+ " encountered an exception while trying to lookup admins",
								e);

				IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
						AdminLoginResponse.AdminLoginError.UNKNOWN.code(),
						"An error occurred while looking up admins", e);
				response.setStatus(status);
				return response;
			}

			response.setAdmins(admins);
		}

		return response;
	}

	private RetrieveAdminsResponse getAdminsInternally() {
		RetrieveAdminsResponse response = new RetrieveAdminsResponse();

		// Read-only use of the model; the transaction is still unlocked in finally.
		ModelTransaction transaction = ModelService.getInstance()
				.beginTransaction();
		try {
			SortedSet<ResolvedUser> admins = new TreeSet<ResolvedUser>();
			DeliverySystemAdmins transactionAdmins = transaction
					.getImmutable(DeliverySystemAdmins.class, null);
			DeliveryGroupUsers transactionGroupUsers = transaction
					.getImmutable(DeliveryGroupUsers.class, null);

			DeliveryUsers transactionUsers = transaction
					.getImmutable(DeliveryUsers.class, null);
			// Each user gets fresh group sets, so memberships from one user never leak into the
			// next.
			for (DeliveryUser user : transactionUsers.getUsers()) {
				// user is a system admin
				boolean isSystemAdmin = transactionAdmins.getAdminByID(user.getId()) != null;

				SortedSet<String> allGroups = new TreeSet<String>();
				SortedSet<String> effectiveAdminGroups = new TreeSet<String>();

				// user is an admin if has administrative capabilities on at
				// least one group
				if (transactionGroupUsers != null
						&& transactionGroupUsers.getGroups() != null) {
					for (DeliveryGroupUserGroup groupUsers : transactionGroupUsers
							.getGroups()) {
						// Groups that are missing or marked deleted are skipped, so memberships in
						// them neither list a group nor make anyone an admin.
						DeliveryGroup group = transaction
								.getVersioned(DeliveryGroup.class, groupUsers.getId());
						if (group == null || group.isDeleted()) {
							continue;
						}

						DeliveryGroupUser deliveryGroupUser = groupUsers
								.getUserByID(user.getId());
						if (deliveryGroupUser != null) {
							// allGroups records every live membership, while effectiveAdminGroups
							// keeps only those with admin capability.
							allGroups.add(groupUsers.getId());
							if (deliveryGroupUser.hasAdminCapability()) {
								effectiveAdminGroups.add(groupUsers.getId());
							}
						}
					}
				}

				// store the user if it is either a system admin or is an effective
				// admin
				if (isSystemAdmin || !effectiveAdminGroups.isEmpty()) {
					admins.add(new ResolvedUser(user, isSystemAdmin,
							effectiveAdminGroups, allGroups));
				}
			}

			response.setAdmins(admins);

		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE,
					"Exception while retrieving admins from external authentication provider",
					e);

			IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					AdminLoginResponse.AdminLoginError.UNKNOWN.code(),
					"Exception while retrieving admins", e);
			// A fresh response is built so that no partially collected admins are returned with
			// the error.
			RetrieveAdminsResponse errorResponse = new RetrieveAdminsResponse();
			errorResponse.setStatus(status);
			return errorResponse;
		} finally {
			transaction.unlock();
		}

		return response;
	}

	@Override
	protected ClientAuthorization getAuthorization(RetrieveAdminsRequest request,
			AuthenticationKey key) {
		// Retrieval is checked under the UNKNOWN restriction type rather than a specific admin
		// action.
		return key.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.UNKNOWN,
				request);
	}
}
