/*
 * Admin web service that adds a user to a delivery group inside a model transaction, creating the
 * group and its collections when they are absent. It reads the group-users model, finds or creates
 * the group by id, and adds the user only if no user with that id is present. The model is saved
 * only when something was added. After the transaction lock is released, a successful addition
 * schedules a scan-and-publish job for system-config.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.user.AddDeliveryGroupUserRequest;
import com.privavik.pulse.common.delivery.ws.user.AddDeliveryGroupUserResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddDeliveryGroupUserService
		extends
		AuthenticatedAdminWebService<AddDeliveryGroupUserRequest, AddDeliveryGroupUserResponse> {

	private static final long serialVersionUID = 8973316791376874689L;

	public AddDeliveryGroupUserService() {
		super(AddDeliveryGroupUserRequest.class);
	}

	@Override
	protected AddDeliveryGroupUserResponse invokeAuthenticated(AddDeliveryGroupUserRequest request) throws Exception {
		AddDeliveryGroupUserResponse response = new AddDeliveryGroupUserResponse();
		response.setStatus(addUser(request.getGroup(), request.getUser()));
		return response;
	}

	/**
	 * Returns OK both when the user was added and when the user was already a member; any
	 * exception while reading or saving becomes an ERROR status that carries it.
	 */
	private IStatus addUser(String groupId, String userId) {
		boolean updated = false;
		ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			DeliveryGroupUserGroup group = null;
			// Looked up with a null key; when nothing is stored yet, a new model is initialized
			// here and is persisted only if the user ends up being added.
			DeliveryGroupUsers groups = transaction.getImmutable(DeliveryGroupUsers.class, null);
			if (groups == null) {
				groups = new DeliveryGroupUsers();
				groups.initializeNewGroupUsers();
			}
			if (groups.getGroups() == null)
				groups.setGroups(new TreeSet<DeliveryGroupUserGroup>());
			for (DeliveryGroupUserGroup g : groups.getGroups())
				if (g.getId().equals(groupId)) {
					group = g;
					break;
				}
			// A group created here has no users, so the user is always added below, updated
			// becomes true, and the new group is saved along with the user.
			if (group == null) {
				group = new DeliveryGroupUserGroup();
				group.setId(groupId);
				groups.getGroups().add(group);
			}
			if (group.getUsers() == null)
				group.setUsers(new TreeSet<DeliveryGroupUser>());
			boolean userExists = false;
			for (DeliveryGroupUser u : group.getUsers()) {
				if (u.getId().equals(userId)) {
					userExists = true;
					break;
				}
			}
			if (!userExists) {
				DeliveryGroupUser user = new DeliveryGroupUser();
				user.setId(userId);
				group.getUsers().add(user);
				updated = true;
			}
			// Saving is skipped for duplicates, so re-adding an existing member changes nothing
			// and schedules no publish.
			if (updated)
				transaction.saveImmutable(groups);
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1, "", e);
		} finally {
			// Unlock runs on every path, including the early ERROR return from the catch block.
			transaction.unlock();
		}
		if (updated) {
			// This runs after the finally block, so the job is scheduled only once the lock has
			// been released, and only when a change was saved.
			new ScanAndPublishJob(null, new String[] { "system-config" }).schedule();
		}
		return Status.OK_STATUS;
	}

	@Override
	protected ClientAuthorization getAuthorization(AddDeliveryGroupUserRequest request, AuthenticationKey key) {
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, request);
	}

}
