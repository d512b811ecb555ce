/*
 * Stores an uploaded signing keystore and its settings on disk, records the keystore's metadata in
 * the server runtime model, and then publishes the system configuration. The keystore bytes and a
 * properties file holding its passwords, alias, expiry, optional TSA URL and uploader are each
 * written to a .new file under the data directory, then moved over the current file. The
 * properties pass through XOROutputStream, masked with the bytes of the control server URI. A
 * scan-and-publish job is scheduled only when every step succeeds; any failure is returned as an
 * ERROR status.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeKeystore;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;

/**
 * Type {@code UploadKeystoreService} is the admin-only service implementation
 * that receives the uploaded keystore that will be used for signing.
 */
public class UploadKeystoreService
      extends
      AuthenticatedAdminWebService<UploadKeystoreRequest, UploadKeystoreResponse> {

   private static final long serialVersionUID = 8973316791376874689L;

   public UploadKeystoreService() {
      super(UploadKeystoreRequest.class);
   }

   @Override
   protected ClientAuthorization getAuthorization(UploadKeystoreRequest request, AuthenticationKey key) {
      // Access depends on the key authorizing the AUTHORIZE_UPLOAD_KEYSTORE restriction for this
      // request.
      return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_UPLOAD_KEYSTORE, request);
   }

   @Override
   protected UploadKeystoreResponse invokeAuthenticated(
         UploadKeystoreRequest request) throws Exception {
      UploadKeystoreResponse response = new UploadKeystoreResponse();
      // The response starts as OK and is overwritten only on failure, so a successful upload
      // returns it unchanged.
      response.setStatus(Status.OK_STATUS);
      // Stays false on every failure path, which keeps the publish job below from being scheduled.
      boolean keystoreSaved = false;

      // The transaction is created directly rather than begun through the model service, and is
      // unlocked in the finally block whatever happens.
      ModelTransaction tx = new ModelTransaction();
      try {
         File parentFolder = new File(ModelTransaction.getDataDirectory(),
               "system-config/private/signing");
         // An existing directory is reused; mkdirs runs only when it is missing, and if that fails
         // nothing is written.
         if (!parentFolder.isDirectory() && !parentFolder.mkdirs()) {
            response
                  .setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Unable to create signing storage directory."));
         } else {
            // Data goes first to a .new file, so the current keystore stays in place until the
            // copy completes.
            File file = new File(parentFolder, "keystore.jks.new");
            File previousFile = new File(parentFolder, "keystore.jks");
            InputStream in = request.getStreamProvider().getStreamByName(
                  "keystore.jks");
            // The nested finally blocks close the output file before the input stream, and close
            // both even when the copy throws.
            try {
               OutputStream out = new FileOutputStream(file);
               try {
                  StreamServices.copy(in, out);
               }
               finally {
                  out.close();
               }
            }
            finally {
               in.close();
            }

            // The bytes of this unencoded URI string, taken in the platform default charset, form
            // the XOR mask, so the hash file can be read back only with those same bytes.
            String controlServerURI = URIUtil.toUnencodedString(DeliveryServerURIsService.getInstance().getControlServerURI());

            File hashFile = new File(parentFolder, "keystore.hash.new");
            File previousHashFile = new File(parentFolder, "keystore.hash");
            OutputStream out = new XOROutputStream(new BufferedOutputStream(
                  new FileOutputStream(hashFile)), controlServerURI.getBytes());
            try {
               SortedProperties features = new SortedProperties();
               features.setProperty("filename", request.getKeystoreFilename());
               features.setProperty("keystorepass",
                     request.getKeystorePassword());
               features.setProperty("keyalias", request.getSigningKeyAlias());
               features.setProperty("keyexpires", String.valueOf(request
                     .getSigningKeyExpiresOn()));
               features.setProperty("keypass", request.getSigningKeyPassword());
               // The TSA URL entry is written only when one was supplied; the runtime record below
               // keeps just whether it was.
               if (request.getTsaURL() != null) {
                  features.setProperty("tsaurl", request.getTsaURL());
               }
               features.setProperty("uploadedby", request.getAuthentication()
                     .getUser());
               // Closing the masked stream in finally also flushes the buffered bytes out to the
               // file.
               features.store(out, null);
            }
            finally {
               out.close();
            }

            // Each current file is deleted and the new one renamed to its name; the keystore is
            // swapped before the hash file.
            previousFile.delete();
            file.renameTo(previousFile);

            previousHashFile.delete();
            hashFile.renameTo(previousHashFile);

            // Only the alias, expiry, TSA flag and file name reach the model; the passwords stay
            // in the masked file.
            ServerRuntimeKeystore keystore = new ServerRuntimeKeystore();
            keystore.setKeyAlias(request.getSigningKeyAlias());
            keystore.setExpiresOn(request.getSigningKeyExpiresOn());
            keystore.setUsesTSAURL(request.getTsaURL() != null);
            keystore.setFilename(request.getKeystoreFilename());
            ServerRuntime serverRuntime = getOrCreateServerRuntime(tx);
            serverRuntime.setSigningKeystore(keystore);
            tx.saveImmutable(serverRuntime);
            // Set only after the model save returns, so a failing save counts as no keystore
            // saved.
            keystoreSaved = true;
         }
      }
      catch (Exception e) {
         // Any exception during writing or saving becomes an ERROR status whose text includes the
         // exception's string form.
         response
               .setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                     "Low-level error processing uploaded keystore.\n\n" + e));
      }
      finally {
         tx.unlock();
      }

      if (keystoreSaved) {
         // The job is scheduled only after the transaction is unlocked, and it covers just the
         // system-config area.
         new ScanAndPublishJob(null, new String[] { "system-config" })
               .schedule();
      }

      return response;
   }

   /**
    * Returns the stored runtime as it is, or, when none exists yet, a new one whose non-versioned
    * path is system-config.
    */
   private ServerRuntime getOrCreateServerRuntime(ModelTransaction tx)
         throws Exception {
      ServerRuntime serverRuntime = tx.getImmutable(ServerRuntime.class, null);
      if (serverRuntime == null) {
         serverRuntime = new ServerRuntime();
         serverRuntime.setNonVCPath(new Path("system-config"));
      }
      return serverRuntime;
   }

}
