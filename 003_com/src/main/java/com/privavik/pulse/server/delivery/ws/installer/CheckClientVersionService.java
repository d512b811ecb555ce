/*
 * Handles an admin client's version check. Each response carries the server's public key and
 * registered extensions. Unless the bypass property is "true", the client's OS is mapped to a
 * platform and a compressed installer is looked up for it. If one exists and the server version
 * differs from the client's, the response gets a signed download URL, the file size and a CRC32,
 * plus an OUT_OF_DATE error status. Otherwise the status is OK.
 */
package com.privavik.pulse.server.delivery.ws.installer;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.common.delivery.ws.ping.InstallerMetadata;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class CheckClientVersionService
      extends
      DeliveryWebServiceServlet<CheckClientVersionRequest, CheckClientVersionResponse> {
   private static final long serialVersionUID = -5565734758892605308L;

   public CheckClientVersionService() {
      super(CheckClientVersionRequest.class);
   }

   @Override
   protected CheckClientVersionResponse invoke(CheckClientVersionRequest request)
         throws Exception {
      CheckClientVersionResponse response = new CheckClientVersionResponse();

      // Set before any early return, so even the bypass response carries the key and extensions.
      response.setPublicKey(AuthenticationService.getInstance().getPublicKey());
      response.setServerExtensions(DeliveryServerExtensionRegistry.getInstance().getRegisteredExtensions());
      
      if ("true".equals(System.getProperty("bypass.admin.version.enforcement"))) {
         //for developers who like to be able to do that
         response.setStatus(Status.OK_STATUS);
         return response;
      }
      
      // An unrecognized OS is only logged; the client is then reported as up to date.
      AdminConsolePlatform adminConsolePlatform = AdminConsolePlatform.fromString(request.getOperatingSystem());
      if (adminConsolePlatform == null) {
         DeliveryLog.io().severe("Unrecognized platform during check client version request [" + request.getOperatingSystem() + "]"); //$NON-NLS-1$  //$NON-NLS-2$
      } else {
         AdminConsoleInstallerService service = AdminConsoleInstallerService.getInstance();
         // COMPRESSED prefers a .tgz but falls back to a native package. Null means no BUILT
         // installer, which also ends in OK.
         File ci = service.getAdminConsoleInstallerFor(adminConsolePlatform, AdminConsoleInstallerService.PackagingPreference.COMPRESSED);
         if (ci != null) {
            Version svrVer = getCurrentServerVersion();

            // Any inequality counts as out of date, including a client newer than the server.
            if (!svrVer.equals(request.getClientVersion())) {
               try {
                  // Only an IOException from reading the installer is swallowed, so the request
                  // falls back to OK. Other exceptions from building the metadata leave invoke.
                  response.setInstallerMetadata(getAdminConsoleInstallerMetadata(ci, adminConsolePlatform));
                  response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, AdminLoginResponse.AdminLoginError.OUT_OF_DATE.code(), "Admin Console is out of date", null)); //$NON-NLS-1$
                  return response;
               } catch (IOException ioe) {
                  /* ignore and make sure the normal code path is instead taken */
               }
            }
         }
         
      }

      response.setStatus(Status.OK_STATUS);
      return response;
   }
   
   private Version getCurrentServerVersion() {
      // The build version from the two named bundles is turned into a string and parsed as an OSGi
      // Version.
      return new Version(PulseBuild.getVersion(
            new String[] { "com.privavik.pulse.server.delivery.ws", "com.privavik.pulse.server.delivery" }).toString());
   }
   
   private InstallerMetadata getAdminConsoleInstallerMetadata(File adminInstaller, AdminConsolePlatform adminConsolePlatform)
         throws Exception {
      InstallerMetadata im = new InstallerMetadata();
      
      String urlString = AdminConsoleInstallerService.getInstance().getAdminConsoleInstallerUrl(adminInstaller);
      // Appends a "?t=" parameter whose value is the current epoch milliseconds encoded by the
      // authentication service.
      urlString += generateSecureTokenParameter();
      im.setUrl(urlString);
      
      im.setSize(adminInstaller.length());
      
      long crcChecksum  = calculateChecksum(adminInstaller);
      im.setCrcChecksum(crcChecksum );
      return im;
   }
   
   private String generateSecureTokenParameter() throws Exception {
	      return "?t=" + AuthenticationService.getInstance().encode(String.valueOf(System.currentTimeMillis())); //$NON-NLS-1$   
	}
   
   /**
    * CheckedInputStream updates the CRC32 as bytes pass through. Copying the whole stream to a
    * discarding sink reads the file to EOF, so the value covers every byte.
    */
   private long calculateChecksum(File file) throws IOException {
      CRC32 crc = new CRC32();

      InputStream istream = new CheckedInputStream(new BufferedInputStream(
            new FileInputStream(file),1024*1024), crc);
      try {
         StreamServices.copy(istream, StreamServices.DEV_NULL_OUTPUTSTREAM);
      } finally {
         // Closing in finally releases the file handle even if the copy fails.
         istream.close();
      }
      return crc.getValue();
   }

}
