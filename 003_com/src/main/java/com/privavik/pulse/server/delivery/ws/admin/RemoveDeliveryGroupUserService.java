/*
 * Removes one user from one delivery group's member list for an authenticated admin. removeUser
 * finds the group by id in the group-users model inside a transaction. It removes the matching
 * member and saves only when something was actually removed. A missing model, group, member list
 * or user counts as success with nothing changed. The transaction is unlocked in finally, and a
 * "system-config" scan-and-publish is scheduled only after a real removal.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.user.RemoveDeliveryGroupUserRequest;
import com.privavik.pulse.common.delivery.ws.user.RemoveDeliveryGroupUserResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoveDeliveryGroupUserService
		extends
		AuthenticatedAdminWebService<RemoveDeliveryGroupUserRequest, RemoveDeliveryGroupUserResponse> {

	private static final long serialVersionUID = 1134731006184866567L;

	public RemoveDeliveryGroupUserService() {
		super(RemoveDeliveryGroupUserRequest.class);
	}

	@Override
	protected RemoveDeliveryGroupUserResponse invokeAuthenticated(
			RemoveDeliveryGroupUserRequest request) throws Exception {
		RemoveDeliveryGroupUserResponse response = new RemoveDeliveryGroupUserResponse();

		response.setStatus(removeUser(request.getGroup(), request.getUser()));

		return response;
	}

	private IStatus removeUser(String groupId, String userId) {
		// Declared outside the try so the scan decision after the unlock can still see it.
		boolean dirty = false;

		ModelTransaction transaction = ModelService.getInstance()
				.beginTransaction();
		try {
			DeliveryGroupUserGroup group = null;
			DeliveryGroupUsers users = transaction
					.getImmutable(DeliveryGroupUsers.class, null);

			if (users == null || users.getGroups() == null) {
				return Status.OK_STATUS;
			}

			for (DeliveryGroupUserGroup g : users.getGroups()) {
				if (g.getId().equals(groupId)) {
					group = g;
					break;
				}
			}

			if (group == null || group.getUsers() == null) {
				return Status.OK_STATUS;
			}

			// find user already present in this group
			DeliveryGroupUser toRemove = null;
			// Only the first member with this id is removed; any later duplicates stay in the
			// group.
			for (DeliveryGroupUser u : group.getUsers()) {
				if (u.getId().equals(userId)) {
					toRemove = u;
					break;
				}
			}

			if (toRemove != null) {
				group.getUsers().remove(toRemove);
				dirty = true;
			}

			if (dirty) {
				transaction.saveImmutable(users);
			}
		} catch (Exception e) {
			// Exceptions become an ERROR status with code -1, and no scan is scheduled.
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1, "", e);
		} finally {
			transaction.unlock();
		}

		// Runs after the unlock, so the scan is scheduled without the transaction held.
		if (dirty) {
			// trigger a scan and publish job
			new ScanAndPublishJob(null, new String[] { "system-config" })
					.schedule();
		}

		return Status.OK_STATUS;
	}

	@Override
	protected ClientAuthorization getAuthorization(
			RemoveDeliveryGroupUserRequest request, AuthenticationKey key) {
		// Removing a group member is authorized under the admin delete restriction.
		return key.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_DELETE,
				request);
	}

}
