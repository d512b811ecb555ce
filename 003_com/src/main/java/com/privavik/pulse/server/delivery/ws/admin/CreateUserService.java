/*
 * Handles an authenticated admin request to create a user: invokeAuthenticated unpacks the
 * request, calls createUser, and puts the resulting IStatus on the response. createUser validates
 * the input and then, inside one model transaction, adds the user to DeliveryUsers, writes the
 * password hash to a properties file under the data directory, and for admins also adds an entry
 * to DeliverySystemAdmins. The finally block unlocks the transaction after the model work, whether
 * it succeeded or failed. Only a run that reaches the end schedules a system-config
 * scan-and-publish job and, for admins, publishes an AdminChangedEvent. getPasswordsFile and
 * getPasswords locate and load the file that addPassword rewrites.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmin;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.event.AdminChangedEvent;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class CreateUserService
    extends
    AuthenticatedAdminWebService<CreateUserRequest, CreateUserResponse>
{
  private static final long serialVersionUID = 4776887882974212451L;

  /**
   * Resolved against the data directory system property in getPasswordsFile; DeleteUserService
   * uses the same relative path, so both services edit the same file.
   */
  private static final String PASSWORDS_PATH = "system-config/private/passwords"; //$NON-NLS-1$

  public CreateUserService()
  {
    super(CreateUserRequest.class);
  }

  @Override
  protected CreateUserResponse invokeAuthenticated(
      CreateUserRequest request) throws Exception
  {
    CreateUserResponse response = new CreateUserResponse();
    IStatus status = createUser(request.getUserID(), request.getUserName(),
        request.getPassword(), request.isSystemAdmin());
    response.setStatus(status);
    return response;
  }

  private IStatus createUser(String userID, String userName,
      String password, boolean isSystemAdmin)
  {
    // The ID is only checked for null, while the name and password must also have a length above
    // zero; a failure here returns before any transaction is opened.
    if (userID == null || userName == null || userName.length()==0 || password==null || password.length()==0)
      return new Status(IStatus.ERROR,
          Activator.PLUGIN_ID,
          DeleteUserResponse.DeleteAdminError.UNKNOWN.code(),
          "User ID, name and password are required", //$NON-NLS-1$
          null);

    // When an external-users extension is registered, the request reports OK without touching the
    // model or the password file.
    if (DeliveryServerExtensionRegistry.getInstance().getExtension(
      DeliveryExternalUsersExtension.class) != null)
      return Status.OK_STATUS;

    // Opened only after the early returns above, so they need no unlock; every path from here goes
    // through the finally that unlocks it.
    ModelTransaction tx = ModelService.getInstance().beginTransaction();

    try
    {
      DeliveryUsers users = tx.getImmutable(DeliveryUsers.class, null);
      // No stored user list yet, so a new one is created under system-config and the first user
      // can still be added.
      if (users == null)
      {
        users = new DeliveryUsers();
        users.setNonVCPath(new Path("system-config")); //$NON-NLS-1$
      }

      DeliveryUser existingUser = users.getUserByID(userID);
      // A duplicate ID returns IN_USE; the finally still unlocks, but the scan job and admin event
      // below are skipped.
      if (existingUser != null)
        return new Status(IStatus.ERROR,
            Activator.PLUGIN_ID,
            DeleteUserResponse.DeleteAdminError.IN_USE.code(),
            "User ID is already in use", //$NON-NLS-1$
            null);
      {

        DeliveryUser newUser = new DeliveryUser();
        newUser.setId(userID);
        newUser.setName(userName);
        // Milliseconds since the epoch; also reused as the admin's assignedOn, so both timestamps
        // match.
        newUser.setCreatedOn(new Date().getTime());
        
        users.getUsers().add(newUser);
        
        // The user list is saved before the password is written; if addPassword throws, the catch
        // returns ERROR even though this save was already issued to the transaction.
        tx.saveImmutable(users);
        addPassword(userID,password);

        if (isSystemAdmin)
        {
          DeliverySystemAdmins systemAdmins = tx.getImmutable(DeliverySystemAdmins.class,
              null);
          if (systemAdmins == null)
          {
            systemAdmins = new DeliverySystemAdmins();
            systemAdmins.setNonVCPath(new Path("system-config")); //$NON-NLS-1$
          }
          DeliverySystemAdmin newAdmin = new DeliverySystemAdmin();
          newAdmin.setId(userID);
          newAdmin.setAssignedOn(newUser.getCreatedOn());
          // The admin set can be null on a stored or new object; a TreeSet keeps admins in natural
          // order.
          if (systemAdmins.getAdmins()==null)
            systemAdmins.setAdmins(new TreeSet<DeliverySystemAdmin>());
          systemAdmins.getAdmins().add(newAdmin);
          tx.saveImmutable(systemAdmins);
        }
      }

    }
    catch (Exception e)
    {
      // Any exception is turned into an ERROR status with the exception as its cause. This
      // includes an IOException from the password write and the IllegalStateException from
      // getPasswords.
      return new Status(IStatus.ERROR,
          Activator.PLUGIN_ID,
          DeleteUserResponse.DeleteAdminError.UNKNOWN.code(),
          "", e); //$NON-NLS-1$
    }
    finally
    {
      tx.unlock();
    }

    // Runs after unlock and only when no early return or exception occurred.
    new ScanAndPublishJob(null, new String[]
    { "system-config" }).schedule(); //$NON-NLS-1$
    if (isSystemAdmin)
      EventsService.getInstance().publish(new AdminChangedEvent());

    return Status.OK_STATUS;
  }

  private void addPassword(String userID, String password) throws IOException
  {
    File passwordsFile = getPasswordsFile();
    Properties passwords = getPasswords(passwordsFile);
    // The key is lowercased and the value is the hex MD5 of the password plus a fixed suffix,
    // encoded as UTF-8. For example, IDs "Alice" and "alice" both map to key "alice", so the later
    // write replaces the earlier hash.
    passwords.put(userID.toLowerCase(), BinarySignatureService.calculateHexedMD5((password + "one1nst4ll").getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
    // The whole file is rewritten from the loaded properties, so existing entries survive only
    // because getPasswords loaded them first.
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
    // A null or missing file yields empty properties, so the first password written starts a fresh
    // set.
    SortedProperties properties = new SortedProperties();

    if (file != null && file.exists())
    {
      try
      {
        properties.load(file);
      }
      catch (IOException e)
      {
        // The load failure is reported and then rethrown unchecked, and createUser's catch turns
        // it into an ERROR status.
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
    // Without this property, a warning is logged and null is returned to the caller.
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
  protected ClientAuthorization getAuthorization(CreateUserRequest request,
      AuthenticationKey key)
  {
    // Authorization is delegated to the key, checking the admin-create restriction against this
    // request.
    return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, request);
  }
}
