/*
 * Handles an authenticated request that sets or clears the admin flag of one user within one
 * delivery group. updateUser looks up the group and then the user inside a model transaction. It
 * saves the group model only when it changes a user and always unlocks in finally. It schedules a
 * system-config scan-and-publish job only after a change. A missing group model, group or user
 * yields OK with nothing changed.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.user.EditDeliveryGroupUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditDeliveryGroupUserResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EditDeliveryGroupUserService
    extends
    AuthenticatedAdminWebService<EditDeliveryGroupUserRequest, EditDeliveryGroupUserResponse>
{
  private static final long serialVersionUID = 1522864615628572261L;

  public EditDeliveryGroupUserService()
  {
    super(EditDeliveryGroupUserRequest.class);
  }

  @Override
  protected EditDeliveryGroupUserResponse invokeAuthenticated(
      EditDeliveryGroupUserRequest request) throws Exception
  {
    EditDeliveryGroupUserResponse response = new EditDeliveryGroupUserResponse();
    IStatus status = updateUser(request.getGroup(),
        request.getUser(), request.isAdmin());
    response.setStatus(status);
    return response;
  }

  private IStatus updateUser(String groupID, String userID,
      boolean isAdmin)
  {

    // The same flag decides both the save inside the transaction and the scan job after unlock.
    boolean changed = false;

    ModelTransaction tx = ModelService.getInstance().beginTransaction();
    try
    {
      DeliveryGroupUsers groups;
      DeliveryGroupUserGroup existingGroup = null;

      groups = tx.getImmutable(DeliveryGroupUsers.class, null);
      // With no stored groups, the request reports OK; the caller cannot tell this apart from a
      // real update.
      if (groups == null || groups.getGroups() == null)
        return Status.OK_STATUS;

      // The group ID match is exact and stops at the first match.
      for (DeliveryGroupUserGroup group : groups.getGroups())
        if (group.getId().equals(groupID))
        {
          existingGroup = group;
          break;
        }

      if (existingGroup == null || existingGroup.getUsers() == null)
        return Status.OK_STATUS;

      DeliveryGroupUser existing = null;
      // User IDs are compared exactly and case-sensitively, unlike the lowercased password keys
      // used elsewhere.
      for (DeliveryGroupUser user : existingGroup.getUsers())
        if (user.getId().equals(userID))
        {
          existing = user;
          break;
        }

      if (existing != null)
      {
        // Admin status is the presence of a FlagValue. For example, isAdmin=false sets the flag to
        // null, which clears it.
        existing.setAdmin(isAdmin ? new FlagValue() : null);
        // This is set even if the flag already held the requested state, so the save and scan job
        // still run.
        changed = true;
      }

      if (changed)
        tx.saveImmutable(groups);
    }
    catch (Exception e)
    {
      // Errors carry code -1 and the exception as their cause, with an empty message.
      return new Status(IStatus.ERROR,
        Activator.PLUGIN_ID,
        -1,
        "", e); //$NON-NLS-1$
    }
    finally
    {
      tx.unlock();
    }

    if (changed)
      new ScanAndPublishJob(null, new String[]
      { "system-config" }).schedule(); //$NON-NLS-1$

    return Status.OK_STATUS;
  }

  @Override
  protected ClientAuthorization getAuthorization(
      EditDeliveryGroupUserRequest request,
      AuthenticationKey key)
  {
    return key.isAuthorized(
      AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CHANGE_PASSWORD,
      request);
  }
}
