/*
 * Handles an authenticated admin request to delete a user. deleteUser removes the user and any
 * matching system-admin entry inside one model transaction, then removes the password entry and
 * the user's memberships in delivery groups. It refuses to delete the only remaining system admin.
 * The transaction is unlocked in finally, and a system-config scan-and-publish job is scheduled
 * only when the method reaches its end. The password helpers mirror those of CreateUserService and
 * work on the same file.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmin;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeleteUserService
    extends
    AuthenticatedAdminWebService<DeleteUserRequest, DeleteUserResponse>
{
  private static final long serialVersionUID = 4177931240373103005L;

  /**
   * Same relative path as in CreateUserService, so deletions affect the file that creation writes.
   */
  private static final String PASSWORDS_PATH = "system-config/private/passwords"; //$NON-NLS-1$

  public DeleteUserService()
  {
    super(DeleteUserRequest.class);
  }

  @Override
  protected DeleteUserResponse invokeAuthenticated(
      DeleteUserRequest request) throws Exception
  {
    DeleteUserResponse response = new DeleteUserResponse();
    IStatus status = deleteUser(request.getUsername());
    response.setStatus(status);
    return response;
  }

  private IStatus deleteUser(String username)
  {
    // A null username is treated as nothing to delete and reports OK.
    if (username == null)
      return Status.OK_STATUS;

    // With an external-users extension registered, nothing is changed and OK is returned.
    if (DeliveryServerExtensionRegistry.getInstance().getExtension(
      DeliveryExternalUsersExtension.class) != null)
      return Status.OK_STATUS;

    ModelTransaction tx = ModelService.getInstance().beginTransaction();
    try
    {
      DeliveryUsers users = tx.getImmutable(DeliveryUsers.class, null);

      // The model lookup uses the ID as given, while the password key below is lowercased.
      DeliveryUser user = users.getUserByID(username);

      DeliverySystemAdmins systemAdmins = tx.getImmutable(DeliverySystemAdmins.class,
          null);
      DeliverySystemAdmin admin = null;
      // The stored admin list may be absent, in which case no admin record is matched.
      if (systemAdmins != null)
        admin = systemAdmins.getAdminByID(username);

      // do not allow to remove last system admin
      if (user != null && admin != null && systemAdmins.getAdmins().size() <= 1)
        return new Status(
            IStatus.ERROR,
            Activator.PLUGIN_ID,
            DeleteUserResponse.DeleteAdminError.LAST_ADMIN.code(),
            "You can not remove the last system administrator; you must have at least one system administrator.",
            null);

      // The user list is saved even when no user matched, and password and group cleanup still run
      // for that name.
      if (user != null)
        users.getUsers().remove(user);
      tx.saveImmutable(users);

      if (admin != null)
        systemAdmins.getAdmins().remove(admin);
      tx.saveImmutable(systemAdmins);

      // An IOException while rewriting the password file reaches the catch and becomes an ERROR
      // status after the model saves were issued.
      deletePassword(username);

      // Group cleanup reports its own errors and never fails the delete.
      removeUserFromGroups(username, tx);
    }
    catch (Exception e)
    {
      return new Status(IStatus.ERROR,
          Activator.PLUGIN_ID,
          DeleteUserResponse.DeleteAdminError.UNKNOWN.code(),
          "", e); //$NON-NLS-1$
    }
    finally
    {
      tx.unlock();
    }

    // Runs after unlock, only when no early return or exception occurred.
    new ScanAndPublishJob(null, new String[]
    { "system-config" }).schedule(); //$NON-NLS-1$

    return Status.OK_STATUS;
  }

  /**
   * Removes the user from every delivery group that lists them and saves the group model only if
   * something was removed. Failures are reported through DeliveryErrorService instead of being
   * thrown.
   */
  private void removeUserFromGroups(String username, ModelTransaction tx)
  {
    if (username == null)
      return;

    DeliveryGroupUsers groups;

    boolean changed = false;
    try
    {
      groups = tx.getImmutable(DeliveryGroupUsers.class, null);
      if (groups == null || groups.getGroups() == null)
        return;

      for (DeliveryGroupUserGroup group : groups.getGroups())
      {
        if (group.getUsers() == null)
          continue;
        DeliveryGroupUser existing = null;
        // The loop stops at the first match, so each group loses at most one entry; a second entry
        // with the same ID would remain.
        for (DeliveryGroupUser user: group.getUsers())
          if (username.equals(user.getId())) {
            existing = user;
            break;
          }
        if (existing != null)
        {
          group.getUsers().remove(existing);
          changed = true;
        }
      }

      // Saving only on change avoids writing an unchanged group model.
      if (changed)
        tx.saveImmutable(groups);

    }
    catch (Exception e)
    {
      DeliveryErrorService.getDefault().handle(
        IStatus.ERROR,
        0,
        "Error removing user " + username + " from groups", e, DeliveryErrorService.ErrorKind.IO); //$NON-NLS-1$//$NON-NLS-2$
    }
  }

  private void deletePassword(String username) throws IOException
  {
    File passwordsFile = getPasswordsFile();
    Properties passwords = getPasswords(passwordsFile);
    // Lowercasing matches how CreateUserService stores keys, so "Alice" removes the "alice" entry.
    passwords.remove(username.toLowerCase());
    OutputStream stream = new BufferedOutputStream(new FileOutputStream(
        passwordsFile));
    try
    {
      passwords.store(stream, null);
    }
    finally
    {
      stream.close();
    }
  }

  private Properties getPasswords(File file)
  {
    // A plain Properties object is used here, so the rewritten file keeps no sorted key order,
    // unlike the SortedProperties used when creating.
    Properties properties = new Properties();

    if (file != null && file.exists())
    {

      try
      {
        InputStream stream = new BufferedInputStream(new FileInputStream(
            file));
        try
        {
          properties.load(stream);
        }
        finally
        {
          stream.close();
        }
      }
      catch (IOException e)
      {
        // The failure is reported and rethrown unchecked; deleteUser's catch turns it into an
        // ERROR status.
        DeliveryErrorService.getDefault().handle(IStatus.ERROR,
            0,
            "Unable to load passwords", e, DeliveryErrorService.ErrorKind.IO); //$NON-NLS-1$
        throw new IllegalStateException("Unable to load passwords", e); //$NON-NLS-1$
      }
    }

    return properties;
  }

  private File getPasswordsFile()
  {
    String dataLocation = System.getProperty("com.privavik.pulse.server.delivery.data.dir"); //$NON-NLS-1$
    if (dataLocation == null)
    {
      Logger.getLogger(getClass().getName()).log(Level.WARNING,
          "com.privavik.pulse.server.delivery.data.dir must be correctly configured." //$NON-NLS-1$
      );
      return null;
    }

    return new File(dataLocation, PASSWORDS_PATH);
  }

  @Override
  protected ClientAuthorization getAuthorization(DeleteUserRequest request,
      AuthenticationKey key)
  {
    return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_DELETE, request);
  }
}
