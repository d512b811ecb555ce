/*
 * Handles an authenticated admin request to install a pack by finding the installer file and then
 * scheduling a background install job. The installer comes from one of three sources, checked in
 * order: a finalized upload, a path on the server, or the Linux installer stored for a pack build.
 * If a source cannot be resolved, or none is given, the method returns early through prepareError,
 * which sets an ERROR status and logs a warning. An OK response only means the job was queued, not
 * that the install has finished.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildInstallers;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class APIInstallPackService extends AuthenticatedAdminWebService<APIInstallPackRequest, APIInstallPackResponse> {
    private static final long serialVersionUID = -8397577356773574787L;

    
    public APIInstallPackService() {
        super(APIInstallPackRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(APIInstallPackRequest request, AuthenticationKey key) {
        // Access is granted only when the key allows the pack-install restriction for this
        // request, and that decision is handed back to the base service unchanged.
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_INSTALL, request);
    }
    
    @Override
    protected APIInstallPackResponse invokeAuthenticated(APIInstallPackRequest request) throws Exception {
        APIInstallPackResponse response = new APIInstallPackResponse();
        File installer = null;
        boolean autoDelete = false;
        
        // The branches are exclusive and tried in order, so a request that names both an upload
        // and a build ID installs the upload and ignores the build.
        if (request.getUploadedAt() != null) {
            // An upload that is not finalized is rejected before the registry is asked for its
            // location.
            if (!request.getUploadedAt().isFinalized()) {
                IllegalStateException e = new IllegalStateException("Uploaded file has not been finalized");
                e.fillInStackTrace();
                return prepareError(response, "Pack install failed due to unfinalized file identifier of " + request.getUploadedAt(), e);
            }
            installer = FileUploadRegistry.getLocationFor(request.getUploadedAt());
            if (!installer.exists()) {
                FileNotFoundException e = new FileNotFoundException("Could not find "+installer.getAbsolutePath());
                e.fillInStackTrace();
                return prepareError(response, "Pack install failed due to missing uploaded file for " + request.getUploadedAt(), e);
            }
            // Only an uploaded installer is passed to the job with autoDelete set to true; a
            // server path or a build installer keeps false.
            autoDelete = true;
            
        } else if (request.getInstallerFile() != null) {
            // The path is used exactly as sent, so a relative path resolves against the server
            // process's working directory, as java.io.File does.
            installer = new File(request.getInstallerFile());
            if (!installer.exists()) {
                FileNotFoundException e = new FileNotFoundException("Could not find "+installer.getAbsolutePath());
                e.fillInStackTrace();
                return prepareError(response, "Pack install failed; unable to find install file on " + request.getInstallerFile(), e);
            }
            
        } else if (request.getPackBuildID() != null && request.getPackBuildID().length() > 0) {
            installer = findInstaller(request);
            // isFile also rejects a path that exists but is a directory.
            if (installer == null || !installer.isFile()) {
                return prepareError(response, "Unable to find pack installer for build with id " + request.getPackBuildID(), null);
            }
            
        } else {
            return prepareError(response, "Unable to install " + getIDVersion(request) + ", not installer file specified", null);
        }
        
        // A missing version is passed to the job as null, while a malformed one makes
        // Version.parseVersion throw IllegalArgumentException out of this method.
        Version version = request.getVersionInternal() == null ? null : Version.parseVersion(request.getVersionInternal());
        APIInstallPackJob job = new APIInstallPackJob(
                // ID
                request.getRequestID(), 
                // target
                request.getPackID(), version, installer, autoDelete, request.isOverwrite());
        // The Eclipse Job starts after a delay of at least 1000 ms, and the response is returned
        // before it runs.
        job.schedule(1000);

        response.setStatus(Status.OK_STATUS);
        return response;
    }

    /**
     * Reads the build's result inside a model transaction and builds the path
     * dataDir/artifacts/packs/<buildId>/<linuxFile>; for example, build "b42" with Linux file
     * "setup.sh" gives artifacts/packs/b42/setup.sh. The method returns null when there are no
     * installers or no Linux file, and also when any exception is thrown, which it logs as a
     * warning.
     */
    private File findInstaller(APIInstallPackRequest request) {
        ModelTransaction tx = new ModelTransaction();
        try {
            PackBuildResult result = tx.getImmutable(PackBuildResult.class, request.getPackBuildID());
            PackBuildInstallers installers = result.getInstallers();
            if (installers == null)
                return null;
            if (installers.getLinuxFile() == null)
                return null;
            String linuxFile = installers.getLinuxFile();
            
            File installer = new File(ModelTransaction.getDataDirectory(), "artifacts/packs/"+request.getPackBuildID() +"/"+linuxFile);
            return installer;
        } catch (Exception ex) {
            DeliveryLog.io().log(Level.WARNING, "Unable to find pack installer for build with id " + request.getPackBuildID(), ex);
            return null;
        } finally {
            // Unlocking in finally releases the transaction on every path, including both early
            // null returns.
            tx.unlock();
        }
    }

    /**
     * Deletes the given file or directory tree through PlatformServices; a null argument does
     * nothing.
     */
    protected void cleanup(File installer) {
        if (installer!=null)
            PlatformServices.getInstance().deleteAll(installer, new NullProgressMonitor());
    }

    /**
     * Sets an ERROR status carrying the plugin ID and the cause, and logs the same message. The
     * cause can be null, as in the build-ID and no-source branches.
     */
    protected APIInstallPackResponse prepareError(APIInstallPackResponse response, String msg, Exception cause) {
        response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, cause));
        DeliveryLog.io().log(Level.WARNING, msg, cause);
        return response;
    }
    
    
    /**
     * Uses both pack ID and version when both are present and falls back to the build ID
     * otherwise; for example, pack "p" with no version and build "b1" gives "Pack b1", and with no
     * build either gives "Pack unknown".
     */
    private String getIDVersion(APIInstallPackRequest request) {
        if (isNullOrEmpty(request.getPackID()) || isNullOrEmpty(request.getVersionInternal())) {
            if (isNullOrEmpty(request.getPackBuildID()))
                return "Pack unknown";
            return "Pack "+request.getPackBuildID();
        }
        return "Pack " + request.getPackID() + " version " +request.getVersionInternal();
    }

    
    /**
     * A string of only whitespace counts as present.
     */
    public boolean isNullOrEmpty(String s) {
        return s==null || s.length() == 0;
    }
}
