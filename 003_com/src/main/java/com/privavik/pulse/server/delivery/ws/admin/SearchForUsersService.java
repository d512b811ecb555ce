/*
 * Answers an admin user search with a sorted set of resolved users matching the request query. A
 * null or empty query returns an empty set at once. When an external-users extension is
 * registered, it runs the search and each hit is converted through the authentication service.
 * Without one, the model's user list is filtered by substring, and each match gets its
 * system-admin flag and group memberships. A failure on either path comes back as an ERROR status
 * instead of a user set.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmin;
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
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The admin-only service that performs a search for a user based on the query
 * that is specified in {@link SearchForUsersRequest#getQuery()}.
 */
public class SearchForUsersService extends
		AuthenticatedAdminWebService<SearchForUsersRequest, SearchForUsersResponse> {

	private static final long serialVersionUID = 5006251927029678936L;

	public SearchForUsersService() {
		super(SearchForUsersRequest.class);
	}

	/**
	 * Only the presence of the extension decides the path: the external search never falls back to
	 * the internal one, even when it fails.
	 */
	@Override
	protected SearchForUsersResponse invokeAuthenticated(
			SearchForUsersRequest request) throws Exception {
		String query = request.getQuery();
		// Null and empty queries both reach the else branch; a query made only of spaces is not
		// treated as blank here and is searched as given.
		if (query != null && query.length() != 0) {
			DeliveryExternalUsersExtension extension = (DeliveryExternalUsersExtension) DeliveryServerExtensionRegistry
					.getInstance()
					.getExtension(DeliveryExternalUsersExtension.class);
			if (extension == null) {
				return searchInternally(request);
			} else {
				return searchExternally(request, extension);
			}
		} else {
			// The empty result still carries a non-null set, so callers see zero users rather than
			// a missing list; no status is set.
			SearchForUsersResponse response = new SearchForUsersResponse();
			response.setUsers(new TreeSet<ResolvedUser>());
			return response;
		}
	}

	/**
	 * Runs the query through the extension and converts every returned user; the result either
	 * holds all converted users or, after any failure, holds only a status.
	 */
	private SearchForUsersResponse searchExternally(
			SearchForUsersRequest request,
			DeliveryExternalUsersExtension extension) {
		SearchForUsersResponse response = new SearchForUsersResponse();
		response.setUsers(new TreeSet<ResolvedUser>());

		DeliveryExternalUserSearchResponse search = extension
				.searchUsers(new DeliveryExternalUserSearchRequest(request
						.getQuery()));
		IStatus status = search.getStatus();
		// Only an OK status is taken to carry users; any other severity, warnings included, takes
		// the failure branch.
		if (status.isOK()) {
			try {
				// A conversion failure for any one user discards the users already converted,
				// because the catch builds a fresh response.
				for (DeliveryExternalUser externalUser : search.getUsers()) {
					response.getUsers().add(
							AuthenticationService.getInstance()
									.toAuthenticatedResolvedUser(externalUser,
											extension));
				}
				return response;
			} catch (Exception e) {
				DeliveryLog.io().log(
						Level.SEVERE,
						"Server extension "
								+ extension.getClass().getName()
								+ " encountered an exception while trying to search for ["
								+ request.getQuery() + "]", e);
				// The status reuses the UNKNOWN admin-login error code and keeps the caught
				// exception as its cause.
				status = new Status(
						IStatus.ERROR,
						Activator.PLUGIN_ID,
						AdminLoginResponse.AdminLoginError.UNKNOWN.code(),
						"An error occurred while searching for users using query ["
								+ request.getQuery() + "]", e);

				response = new SearchForUsersResponse();
				response.setStatus(status);
				return response;
			}

		} else {
			// The extension's own message and exception are logged, and its status is then
			// returned unchanged with no user set.
			DeliveryLog.io()
					.log(Level.SEVERE,
							"Server extension "
									+ extension.getClass().getName()
									+ " encountered an exception while trying to search for ["
									+ request.getQuery() + "] "
									+ status.getMessage(), status.getException());
			response = new SearchForUsersResponse();
			response.setStatus(status);
			return response;
		}
	}

	/**
	 * Matches users in the model case-insensitively on name or id, then resolves each match's
	 * admin flag and group roles within one transaction that is unlocked on every exit.
	 */
	private SearchForUsersResponse searchInternally(
			SearchForUsersRequest request) {
		SearchForUsersResponse response = new SearchForUsersResponse();
		ModelTransaction tx = ModelService.getInstance().beginTransaction();
		try {
			SortedSet<ResolvedUser> users = new TreeSet<ResolvedUser>();
			// Lowercasing the query once means each comparison below only has to lowercase the
			// candidate; for example the query "Ann" becomes "ann" and matches the name "Joanna"
			// or the id "ANN01".
			String query = request.getQuery().toLowerCase();

			DeliverySystemAdmins admins = tx.getImmutable(
					DeliverySystemAdmins.class, null);

			DeliveryGroupUsers groupUsers = tx.getImmutable(
					DeliveryGroupUsers.class, null);

			for (DeliveryUser user : tx
					.getImmutable(DeliveryUsers.class, null).getUsers()) {
				if (user.getName().toLowerCase().contains(query)
						|| user.getId().toLowerCase().contains(query)) {
					// A non-null admin entry for the user's id is what marks the resolved user as
					// a system admin.
					DeliverySystemAdmin userAdmin = admins.getAdminByID(user
							.getId());
					SortedSet<String> adminGroups = new TreeSet<String>();
					SortedSet<String> allGroups = new TreeSet<String>();
					// A missing group-users record or group list leaves both sets empty instead of
					// failing the search.
					if (groupUsers != null && groupUsers.getGroups() != null) {
						for (DeliveryGroupUserGroup userGroup : groupUsers
								.getGroups()) {
							// The versioned group is loaded only to check that it exists and is
							// not deleted; membership itself comes from the group-users entry.
							DeliveryGroup group = tx.getVersioned(
									DeliveryGroup.class, userGroup.getId());
							if (group == null || group.isDeleted()) {
								// skip groups that are missing or marked deleted
								continue;
							}

							DeliveryGroupUser groupUser = userGroup
									.getUserByID(user.getId());
							// Every live group the user belongs to goes into allGroups, and those
							// where the membership has admin capability also go into adminGroups,
							// so adminGroups is always a subset of allGroups.
							if (groupUser != null) {
								if (groupUser.hasAdminCapability()) {
									adminGroups.add(userGroup.getId());
								}
								allGroups.add(userGroup.getId());
							}
						}
					}
					ResolvedUser ru = new ResolvedUser(user,
							userAdmin != null, adminGroups, allGroups);
					// The TreeSet orders results and drops entries that compare equal under
					// ResolvedUser's natural ordering.
					users.add(ru);
				}
			}

			response.setUsers(users);
			return response;
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.SEVERE,
					"An exception occurred while trying to search internally for ["
							+ request.getQuery() + "]", e);
			response = new SearchForUsersResponse();
			response.setStatus(new Status(
					IStatus.ERROR,
					Activator.PLUGIN_ID,
					AdminLoginResponse.AdminLoginError.UNKNOWN.code(),
					"An error occurred while searching for users using query ["
							+ request.getQuery() + "]", e));
			return response;
		} finally {
			// Unlocking in finally releases the transaction after both the normal return and the
			// error return.
			tx.unlock();
		}
	}

	@Override
	protected ClientAuthorization getAuthorization(SearchForUsersRequest request,
			AuthenticationKey key) {
		// The request is checked through the key against the UNKNOWN restriction type.
		return key.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.UNKNOWN, request);
	}
}
