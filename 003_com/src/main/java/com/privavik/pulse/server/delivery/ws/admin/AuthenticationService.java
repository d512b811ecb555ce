/*
 * Authenticates administrators and web users against a registered external-users extension when
 * one exists, or else against a local passwords properties file, and signs, verifies, encrypts and
 * decrypts strings with one RSA key pair. The singleton loads that pair from the data directory,
 * or generates and saves a new one, so signed keys and encrypted cookies stay valid for as long as
 * the file does. Credential checks go through validatePlainTextCredentials, which returns an
 * AuthenticationResult. Its ResolvedUser is built from group memberships and system-admin entries
 * read inside model transactions. Web entry points take user/password parameters or an encrypted
 * cookie, validate them, and re-issue the cookie for one hour.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.exceptions.UnauthorizedAdminException;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.extension.user.ExternalUserCapability;
import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

import java.util.Base64;

/**
 * Provide JEE container independent authentication
 *
 * 
 */
public class AuthenticationService
{
   
 /**
  * Created lazily by the synchronized getInstance. If construction throws, this stays null and the
  * next call tries again.
  */
 private static AuthenticationService instance;
   
 /**
  * Used by sign/verify and encode/decode. The private key signs and decodes; the public key
  * verifies and encodes.
  */
 private KeyPair keyPair;
 
 /**
  * Loads or creates the key pair. A new pair is written back at once so that later restarts reuse
  * it.
  */
 private AuthenticationService() {
  File fKeyFile = getKeyFile();
  KeyPair pair = loadPairFromFile( fKeyFile );
  if( null==pair ){
   try {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance ("rsa");
    pair = kpg.generateKeyPair ();
    savePairToFile( fKeyFile, pair );
   }catch( Exception exc ) {
    // The failure escapes getInstance, so no instance is cached and every caller sees the error.
    throw new RuntimeException( "Unable to generate key pair",exc );
   }
  }
  this.keyPair = pair;
 }
 
 /**
  * Returns null when the file is missing or cannot be read or deserialized. The constructor then
  * makes a fresh pair, which makes earlier signatures and cookies undecodable.
  */
 private KeyPair loadPairFromFile( File fKeyFile ) {
  if( fKeyFile.exists() ) {
   try {
    
    InputStream fis = new BufferedInputStream(new FileInputStream( fKeyFile ));
    try {
     ObjectInputStream ois = new ObjectInputStream(fis);
    
     // The pair is stored with Java serialization, so the file must have been written by
     // savePairToFile.
     KeyPair pair = (KeyPair) ois.readObject();
     return pair;
    }
    finally {
     fis.close();
    }
    
   }catch( Exception exc ) {
    DeliveryLog.io().log(Level.WARNING, "Unable to read existing server keys for authentication; will regenerate and clients will be required to log in again");
   }
  }
  return null;
 }
 
 private void savePairToFile( File fKeyFile, KeyPair pair ) throws Exception {
  // Creates the directory under the data dir on first start.
  fKeyFile.getParentFile().mkdirs();
  OutputStream fos = new BufferedOutputStream(new FileOutputStream( fKeyFile ));
  try {
   ObjectOutputStream oos = new ObjectOutputStream(fos);
  
   oos.writeObject( pair );
   // ObjectOutputStream buffers internally. Without this flush, closing only the underlying stream
   // could leave the file truncated.
   oos.flush();
  }
  finally {
   fos.close();
  }
 }
 
 private File getKeyFile() {
  return new File( AdminConsoleDirectoryService.getInstance().getDataDir(), "server/credentials.key" );
 }
 
 /**
  * Resolved relative to the directory named by the data-dir system property (see
  * getPasswordsFile).
  */
 static final String PASSWORDS_PATH = "system-config/private/passwords";

 /**
  * Synchronized so concurrent first calls build and cache only one instance.
  */
 public synchronized static AuthenticationService getInstance()
 {
  if( instance == null ) {
   instance= new AuthenticationService();
  }
  return instance;
 }

 public PublicKey getPublicKey() 
 {
  return this.keyPair.getPublic();
 }
 
 /**
  * Used to sign a {@link AuthenticationKey} with the server's private key.
  * @param key
  * @throws Exception
  * @noreference Not for external use.
  */
 public void sign( AuthenticationKey key ) throws Exception
 {
  // Hashes the marshalled key with its key field as it is now. verify hashes with that field
  // cleared, so it must be null when sign is called or the later check fails.
  byte[] dataBytes = DeliveryMarshaller.getInstance().marshalToByteArray( key );
  byte[] hashBytes = BinarySignatureService.calculateMD5( dataBytes );
  /*
   *  The given {@link Cipher} does not support large lengths of plain text, so only
   *  the hash of the marshalled data is encrypted.
   */

  Cipher cipher = Cipher.getInstance( "RSA" );
  // Only the MD5 digest is encrypted with the private key, so its size always fits within one RSA
  // block.
  cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
  byte[] encryptedHashBytes = cipher.doFinal( hashBytes );
  // The hex signature is stored on the key itself, so the signature travels with the object.
  key.setKey( BinarySignatureService.convertToHex( encryptedHashBytes ) );
 }

 /**
  * Used to verify a {@link AuthenticationKey} with the server's public key.
  * @param key
  * @throws Exception
  * @return TRUE if verified, FALSE otherwise
  * @noreference Not for external use.
  */
 public boolean verify( AuthenticationKey key ) throws Exception
 {
  // Recomputes the digest of the key with its key field cleared, decrypts the stored signature
  // with the public key, and compares the two byte arrays.
  String currentKey = key.getKey();
  byte[] dataBytes;
  try {
   key.setKey( null ); //always clean key before marshalling
   dataBytes = DeliveryMarshaller.getInstance().marshalToByteArray( key );
  } finally {
   // Restores the signature in finally, so the caller's object is unchanged even if marshalling
   // throws.
   key.setKey( currentKey );
  }
  
  byte[] hashBytes = BinarySignatureService.calculateMD5( dataBytes );

  Cipher cipher = Cipher.getInstance( "RSA" );
  cipher.init(Cipher.DECRYPT_MODE, keyPair.getPublic());
  // A signature not made by this key pair can make doFinal throw instead of returning false, so
  // callers must handle both.
  byte[] decryptedHashBytes = cipher.doFinal( BinarySignatureService.convertFromHex( currentKey ) );
  return Arrays.equals( hashBytes, decryptedHashBytes );
 }

 /**
  * RSA-encrypts a UTF-8 string with the public key and returns hex. The input must fit in a single
  * RSA block, or doFinal throws.
  */
 public String encode( String plainTextString ) throws Exception {
  Cipher cipher = Cipher.getInstance("RSA");
  cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

  byte[] plainTextBytes = plainTextString.getBytes( "UTF-8" );
  byte[] cipherBytes = cipher.doFinal(plainTextBytes);

  return BinarySignatureService.convertToHex(cipherBytes);
 }
 
 /**
  * Inverse of encode: hex is decoded, then decrypted with the private key and read as UTF-8.
  */
 public String decode( String cipherHex ) throws Exception {
  Cipher cipher = Cipher.getInstance("RSA");
  cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

  byte[] cipherBytes = BinarySignatureService.convertFromHex( cipherHex );
  byte[] decryptedBytes = cipher.doFinal( cipherBytes );
  return new String( decryptedBytes, "UTF-8" );
 }
 
 public enum AuthenticationLevel {
  DELIVERY_GROUP,
  SYSTEM,
  NONE
 } 
 
 /**
  * Pairs a status with the resolved user. In validatePlainTextCredentials the user is non-null
  * only on the OK paths.
  */
 public final class AuthenticationResult {
  private final IStatus status;
  private final ResolvedUser user;
  
  public AuthenticationResult(IStatus status, ResolvedUser user) {
   this.status = status;
   this.user = user;
  }
  
  public ResolvedUser getUser() {
   return user;
  }
  
  public IStatus getStatus() {
   return status;
  }
  
  /**
   * A missing status counts as failure.
   */
  public boolean isOK() {
   if (status == null)
    return false;
   return status.isOK();
  }
 }
 
 /**
  * Clients at or below the legacy version send the password as typed. Newer clients send it
  * hex-encoded and encrypted with the public key, so it is decoded here first, and a bad value
  * makes decode throw out of this method.
  */
 public AuthenticationResult validateCredentials(String userName, String password, Version endpointVersion) throws Exception {
  if (AdminLoginService.LEGACY_CLIENTS_VERSION.compareTo( endpointVersion) >= 0)
   return validatePlainTextCredentials(userName, password);
  else
   return validatePlainTextCredentials(userName, decode( password ));
 }

 private AuthenticationResult validatePlainTextCredentials(String userName, String password) {
  // The extension is looked up on every call, so registering or removing it changes the source of
  // truth without a restart.
  DeliveryExternalUsersExtension users = (DeliveryExternalUsersExtension) DeliveryServerExtensionRegistry.getInstance().getExtension( DeliveryExternalUsersExtension.class );
  if (users != null) {
   try {
    DeliveryExternalUserAuthenticateResponse response = users.validateUser( new DeliveryExternalUserAuthenticateRequest( userName, password.toCharArray() ) );
    if (response.getStatus().isOK()) {
     // Building the resolved user can also throw; the Throwable catch below then reports it as
     // UNKNOWN.
     return new AuthenticationResult( Status.OK_STATUS, toAuthenticatedResolvedUser( response.getUser(), users ) );
    } else {
     return new AuthenticationResult(response.getStatus(), null);
    }
   } catch (Throwable e) {
    // Catches Throwable, so even errors from the extension become an error result instead of
    // escaping.
    DeliveryLog.io().log( Level.SEVERE, "Server extension " + users.getClass().getName() + " encountered an exception while trying to validate credentials for " + userName, e);
    IStatus errorStatus = new Status( Status.ERROR, Activator.PLUGIN_ID, AdminLoginResponse.AdminLoginError.UNKNOWN.code(), "", e );
    return new AuthenticationResult(errorStatus, null);
   }
  } else {
   // The stored value is the hex MD5 of the password plus this fixed suffix. Entries in the
   // passwords file must be written in that same form.
   String hashedPassword = password + "one1nst4ll";
   try {
    hashedPassword = BinarySignatureService.calculateHexedMD5( hashedPassword.getBytes( "UTF-8" ) );
   } catch (UnsupportedEncodingException e) {
    DeliveryLog.admin().log(Level.WARNING, "Could not encode password", e);
    // A null hash never equals a stored entry, so the login ends as INVALID_PASSWORD.
    hashedPassword = null;
   }

   try {
    // The file is reread on each login and keys are matched in lower case. For example, "Admin" is
    // looked up as "admin", so entries must use lower-case names.
    String expectedPassword = getPasswords().getProperty(userName.toLowerCase());
    if (expectedPassword == null) {
     // A name absent from the file is rejected as INVALID_USER before the password is compared.
     IStatus errorStatus = new Status(Status.ERROR, Activator.PLUGIN_ID, AdminLoginResponse.AdminLoginError.INVALID_USER.code(), "User is not authorized on this system", new UnauthorizedAdminException());
     return new AuthenticationResult(errorStatus, null);
    } else if (expectedPassword.equals(hashedPassword)) {
     // The user record is read with the name as given, not lower-cased. If it is missing, the
     // catch below reports INVALID_USER even though the password matched.
     DeliveryUser deliveryUser = readDeliveryUser(userName);
     return new AuthenticationResult(Status.OK_STATUS, toResolvedUser(deliveryUser, lookupSystemAdmin( deliveryUser )));
    } else {
     IStatus errorStatus = new Status(Status.ERROR, Activator.PLUGIN_ID, AdminLoginResponse.AdminLoginError.INVALID_PASSWORD.code(), "User is not authorized on this system", new UnauthorizedAdminException());
     return new AuthenticationResult(errorStatus, null);
    }
   } catch (UserNotFoundException unfe) {
    IStatus errorStatus = new Status(Status.ERROR, Activator.PLUGIN_ID, AdminLoginResponse.AdminLoginError.INVALID_USER.code(), "User is not authorized on this system", new UnauthorizedAdminException());
    return new AuthenticationResult(errorStatus, null);
   } catch (Exception e) {
    // Any other failure, such as a model read error, is reported as UNKNOWN with an IOException
    // wrapping the cause.
    IOException cause = new IOException("Unable to contact authentication service", e);
    cause.fillInStackTrace();
    IStatus errorStatus = new Status(Status.ERROR, Activator.PLUGIN_ID, AdminLoginResponse.AdminLoginError.UNKNOWN.code(), "", cause);
    return new AuthenticationResult(errorStatus, null);
   }
  }
 }
 
 /**
  * Resolves a user without a password. Every failure returns null; only unexpected exceptions are
  * logged.
  */
 public ResolvedUser getResolvedUser(String userName) {
  DeliveryExternalUsersExtension users = (DeliveryExternalUsersExtension) DeliveryServerExtensionRegistry.getInstance().getExtension( DeliveryExternalUsersExtension.class );
  if (users != null) {
   try {
    SortedSet<String> userSet = new TreeSet<String>();
    userSet.add(userName);
    // Asks the extension for a single name and uses the first entry of the sorted result.
    DeliveryExternalUserLookupResponse response = users.lookupUsers( new DeliveryExternalUserLookupRequest( userSet ) );
    if (!response.getStatus().isOK())
     return null;
    if (response.getUsers() == null || response.getUsers().isEmpty())
     return null;
    return toAuthenticatedResolvedUser( response.getUsers().first(), users );
   } catch (Throwable e) {
    DeliveryLog.io().log( Level.SEVERE, "Server extension " + users.getClass().getName() + " encountered an exception while trying to retrieve external user " + userName, e);
    return null;
   }
  } else {
   try {
    DeliveryUser deliveryUser = readDeliveryUser(userName);
    if (deliveryUser == null)
     return null;
    return toResolvedUser(deliveryUser, lookupSystemAdmin( deliveryUser ));
   } catch (UserNotFoundException e) {
    return null;
   } catch (Exception e) {
    IOException cause = new IOException("Unable to contact authentication service", e);
    cause.fillInStackTrace();
    DeliveryLog.io().log( Level.SEVERE, "Unable to resolve user " + userName, cause);
    return null;
   }
  }
 }
 
 /**
  * An extension without USER_LOOKUP has its users copied into the local user model so they can be
  * found later. Otherwise a transient DeliveryUser is built. The admin flag comes from the
  * extension only when it manages system admins; otherwise it comes from the local admin list.
  */
 public ResolvedUser toAuthenticatedResolvedUser(DeliveryExternalUser eu, DeliveryExternalUsersExtension users) throws Exception {
  DeliveryUser du;
  if (!users.supports( ExternalUserCapability.USER_LOOKUP )) {
   du = syncExternalUserToDeliveryUser( eu );
  } else {
   du = mapExternalUserToDeliveryUser( eu );
  }

  boolean isSystemAdmin;
  if (users.supports(ExternalUserCapability.SYSTEM_ADMIN_MANAGEMENT)) {
   isSystemAdmin = eu.isSystemAdmin();
  } else {
   isSystemAdmin = lookupSystemAdmin(du);
  }

  return toResolvedUser(du, isSystemAdmin);
 }

 /**
  * Scans every group for this user's id. For example, a member of groups "a" (with admin
  * capability) and "b" gets adminGroups {a} and allGroups {a, b}.
  */
 private ResolvedUser toResolvedUser(DeliveryUser du, boolean isSystemAdmin) throws Exception {
  ModelTransaction mt = ModelService.getInstance().beginTransaction();
  
  try {
   SortedSet<String> adminGroups = new TreeSet<String>();
   SortedSet<String> allGroups = new TreeSet<String>();
   
   DeliveryGroupUsers groupUsers = mt.getImmutable( DeliveryGroupUsers.class, null );
   if (groupUsers != null && groupUsers.getGroups() != null) {
    for (DeliveryGroupUserGroup group : groupUsers.getGroups()) {
     DeliveryGroupUser groupUser = group.getUserByID(du.getId());
     if (groupUser != null) {
      allGroups.add(group.getId());
      if (groupUser.hasAdminCapability()) 
       adminGroups.add(group.getId());
     }
    }
   }
   
   return new ResolvedUser(du, isSystemAdmin, adminGroups, allGroups);
  }finally {
   // Unlocked in finally so an exception during the scan still releases the transaction.
   mt.unlock();
  }
 }
 
 /**
  * True when the user's id appears in the local system-admin list.
  */
 private boolean lookupSystemAdmin( DeliveryUser du ) throws Exception {
  ModelTransaction mt = ModelService.getInstance().beginTransaction();
  try {
   DeliverySystemAdmins admins = mt.getImmutable( DeliverySystemAdmins.class, null );
   return admins.getAdminByID(du.getId()) != null;
  } finally {
   mt.unlock();
  }
 }
 
 /**
  * Adds the external user to the local user model, or updates its name, and saves only when
  * something changed, so repeated logins of an unchanged user do not write.
  */
 private DeliveryUser syncExternalUserToDeliveryUser( DeliveryExternalUser eu ) throws Exception {
  ModelTransaction mt = ModelService.getInstance().beginTransaction();
   
  try {
   DeliveryUsers users = mt.getImmutable(DeliveryUsers.class, null);
   // No user model exists yet, so an empty one is created, stored under the system-config path.
   if (users == null) {
    users = new DeliveryUsers();
    users.setUsers(new TreeSet<DeliveryUser>());
    users.setNonVCPath(new Path("system-config"));
   }
   
   boolean toBeSaved = false;
   DeliveryUser du = users.getUserByID(eu.getUserID());
   if (du == null) {
    toBeSaved = true;
    du = mapExternalUserToDeliveryUser( eu );
    if (users.getUsers() == null)
     users.setUsers(new TreeSet<DeliveryUser>());
    users.getUsers().add(du);
   } else {
    // The display name wins when present. Without one the name falls back to the id, so "bob" with
    // no display name is named "bob".
    if (eu.getDisplayName() != null) {
     if (!eu.getDisplayName().equals(du.getName())) {
      toBeSaved = true;
      du.setName(eu.getDisplayName());
     }
    } else {
     if (!du.getName().equals(du.getId())) {
      toBeSaved = true;
      du.setName(du.getId());
     }
    }
   }
   if (toBeSaved) {
    mt.saveImmutable( users );
   }
   
   return du;
  } finally {
   mt.unlock();
  }
 }

 /**
  * Builds a user stamped with the current time, with the display name falling back to the id.
  */
 protected DeliveryUser mapExternalUserToDeliveryUser(DeliveryExternalUser eu) {
  DeliveryUser du = new DeliveryUser();
  du.setCreatedOn(System.currentTimeMillis());
  du.setId(eu.getUserID());
  if (eu.getDisplayName() != null) {
   du.setName(eu.getDisplayName());
  } else {
   du.setName(du.getId());
  }
  return du;
 }
 
 /**
  * Asks the extension only if it supports USER_LOOKUP; a non-OK status is reported as not found.
  * Otherwise it reads the local user model, where read errors are logged and also end as
  * UserNotFoundException, so the method never returns null.
  */
 private DeliveryUser readDeliveryUser(String userName) throws UserNotFoundException {
  DeliveryExternalUsersExtension users = (DeliveryExternalUsersExtension) DeliveryServerExtensionRegistry.getInstance().getExtension( DeliveryExternalUsersExtension.class );
  if (users != null && users.supports( ExternalUserCapability.USER_LOOKUP )) {
   SortedSet<String> userSet = new TreeSet<String>();
   userSet.add(userName);
   DeliveryExternalUserLookupResponse response = users.lookupUsers( new DeliveryExternalUserLookupRequest(userSet) );
   if( response.getStatus().isOK() ) {
    // Takes the first user of the OK lookup response.
    return mapExternalUserToDeliveryUser( response.getUsers().iterator().next() );
   } else {
    throw new UserNotFoundException( response.getStatus() );
   }
  }
  
  ModelTransaction mt = ModelService.getInstance().beginTransaction();
  DeliveryUser du = null;
  try {
   DeliveryUsers deliveryUsers = mt.getImmutable(DeliveryUsers.class, null);
   du = deliveryUsers.getUserByID(userName);
  } catch( Exception exc ) {
   DeliveryLog.io().log(Level.SEVERE, "Unable to read users while looking up " + userName, exc);
  } finally {
   mt.unlock();
  }
  if( null==du ) {
   throw new UserNotFoundException( new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The requested user does not exist in the system ["+userName+"]") );
  } else {
   return du;
  }
 }
 
 /**
  * Returns true only for a system admin or an admin of at least one group. URIs under /portal/end
  * go to the root, an unauthenticated request goes to login with a destination, and any other user
  * goes to the root.
  */
 public boolean isWebAdminAuthorizedOrRedirect(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
  if (request.getRequestURI().startsWith("/portal/end")) {
   DeliveryJspServlet.sendHtmlRedirect(request, response, "/");
   return false;
  }
  ResolvedUser user = getOrValidateUserForWebRequest(request, response);
  String next;
  if (user == null) 
   next = "/login/?destination=" + calculatePathInfo(request.getPathInfo());
  else if (!user.isSystemAdmin() && !user.isAdminOfAnyGroup())
   next = "/";
  else
   return true;
  DeliveryJspServlet.sendHtmlRedirect(request, response, next);
  return false;
 }
  
 /**
  * Turns a portal path into a login destination and keeps the leading slash. For example,
  * "/portal/end/x" has prefix length 12, so substring(11) gives "/x"; "/portal/full/x" gives "/x";
  * anything under "/portal/end/admin" gives "/".
  */
 private String calculatePathInfo(String pathInfo) {
  if (pathInfo != null && pathInfo.startsWith("/portal/end/")) {
   if (pathInfo.startsWith("/portal/end/admin"))
    return "/";
   else
    return pathInfo.substring("/portal/end/".length() - 1);
  } else if (pathInfo != null && pathInfo.startsWith("/portal/full/")) {
   return pathInfo.substring("/portal/full/".length() - 1);
  } else {
   return pathInfo;
  }
 }
 
 /**
  * Same checks as isWebAdminAuthorizedOrRedirect without redirecting. A successful check still
  * refreshes the auth cookie through getOrValidateUserForWebRequest.
  */
 public boolean isWebAdminAuthorized(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
  if (request.getRequestURI().startsWith("/portal/end")) {
   return false;
  }
  ResolvedUser user = getOrValidateUserForWebRequest(request, response);
  if (user == null)
   return false;
  if (!user.isSystemAdmin() && !user.isAdminOfAnyGroup())
   return false;
  return true;
 }
 
 /**
  * Accepts any authenticated user. Others are sent to login with the full request URI as the
  * destination.
  */
 public boolean isWebAuthorizedOrRedirect(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
  ResolvedUser user = getOrValidateUserForWebRequest(request, response);
  if (user == null) {
   String destination = request.getRequestURI();
   DeliveryJspServlet.sendHtmlRedirect(request, response, "/login/?destination=" + destination);
   return false;
  }
  return true;
 }

 private static final String AUTH_COOKIE_NAME = "delivery-center";
 /**
  * Request parameters take precedence over the cookie. Both are turned into the Base64 text of
  * "user:password", which is validated through the local-or-extension path without the
  * version-based decoding. On success the cookie is re-issued, so each authenticated request
  * extends it by another hour.
  */
 public ResolvedUser getOrValidateUserForWebRequest(
   HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
  AuthenticationResult authResult = null;
  String base64Usernamepassword = null;
  String userName = request.getParameter( "user" );
  String userPassword = request.getParameter( "password" );
  if (userName != null && userName.length() != 0 && userPassword != null && userPassword.length() != 0) {
   Base64.Encoder encoder = Base64.getMimeEncoder();
   // The MIME encoder may insert line breaks into long output; the MIME decoder used for the
   // cookie skips them.
   base64Usernamepassword = new String(encoder.encode((userName + ":" + userPassword).getBytes( "UTF-8" )));
  } else {
   base64Usernamepassword = readAuthenticationCookie(request, base64Usernamepassword);
   if (base64Usernamepassword != null) {
    Base64.Decoder decoder = Base64.getMimeDecoder();
    String vals = new String(decoder.decode( base64Usernamepassword ), "UTF-8");
    int q = vals.indexOf(':');
    // Splits at the first colon and requires a non-empty name. For example, "alice:pa:ss" gives
    // user "alice" and password "pa:ss".
    if (q > 0) {
     userName = vals.substring(0, q);
     userPassword = vals.substring(q + 1);
    }
   }
  }
  // A non-null Base64 value shows that credentials came from the parameters or from a cookie that
  // decrypted.
  if (userName != null && userPassword != null && base64Usernamepassword != null) {
   try {
    authResult = validatePlainTextCredentials( userName, userPassword );
   }catch( Exception exc ) {
    DeliveryLog.io().log(Level.WARNING, "Unable to validate credentials for "+userName, exc);
   }
   if (authResult != null && authResult.getUser() != null && response != null) {
    try {
     //set cookie
     Cookie cookie = new Cookie(AUTH_COOKIE_NAME, getInstance().encode(base64Usernamepassword));
     cookie.setMaxAge( 60*60 ); //1h cookie
     cookie.setPath( "/" );
     response.addCookie( cookie );
    } catch (Exception e) {
     DeliveryLog.io().log(Level.WARNING, "Unable to add cookie to response", e);
    }
   }
  }
  return authResult != null ? authResult.getUser() : null;
 }
 
 /**
  * Returns the decrypted value of the first auth cookie that decodes. Cookies that fail are logged
  * and skipped, and the passed-in value is returned when none match.
  */
 private String readAuthenticationCookie(HttpServletRequest request,
   String base64Usernamepassword) {
  Cookie[] cookies = request.getCookies();
  if (cookies == null)
   return base64Usernamepassword;
  for (Cookie cookie : cookies) {
   if (cookie.getName().equals(AUTH_COOKIE_NAME)) {
    try {
     base64Usernamepassword = getInstance().decode(cookie.getValue());
     break;
    } catch (Exception e) {
     DeliveryLog.io().log(Level.WARNING, "Unable to decode cookie", e);
    }
   }
  }
  return base64Usernamepassword;
 }
 
 /**
  * Reread on each call. A missing file or unset directory yields empty properties, so every local
  * login fails as INVALID_USER.
  */
 private Properties getPasswords() {
  Properties props = new Properties();
  File file = getPasswordsFile();
  if (file != null && file.exists()) {
   try {
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try {
     props.load(in);
    } finally {
     in.close();
    }
   } catch (IOException ioe) {
    // A read error is reported and whatever was loaded so far, possibly nothing, is still
    // returned.
    DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Unable to load passwords", ioe, DeliveryErrorService.ErrorKind.IO);
   }
  }
  return props;
 }
 
 /**
  * Returns null, after a warning, when the data-dir system property is unset.
  */
 private static File getPasswordsFile() {
  String path = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
  if (path == null) {
   Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING, "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
   return null;
  }
  return new File(path, PASSWORDS_PATH);
 }

}
