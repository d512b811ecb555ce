/*
 * Handles an admin web-service request to uninstall one software pack version. The version is
 * looked up in a short model transaction. The request is refused with an ERROR status if the
 * version is missing or still in use; otherwise an UninstallJob is scheduled and OK is returned at
 * once, before any files are removed. The job moves the version directory from the data
 * directory's packs tree into work/outgoing/packs and fires the pre-removal event. It then deletes
 * the pack's whole work directory and removes the pack directory if it is left empty. When
 * anything changed, it clears the model cache and schedules a rescan. Authorization requires the
 * pack-uninstall restriction.
 */
package com.privavik.pulse.server.delivery.ws.pack;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionResponse;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.api.event.PackVersionRemovalEvent;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.EclipseTargetsService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.common.SoftwareUsageServices;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceSearchIndexUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class DeleteSoftwarePackVersionService
  extends AuthenticatedAdminWebService<DeleteSoftwarePackVersionRequest, DeleteSoftwarePackVersionResponse> {
  private static final long serialVersionUID = 2831323878591102640L;

  public DeleteSoftwarePackVersionService() {
    super(DeleteSoftwarePackVersionRequest.class);
  }

  @Override
  protected DeleteSoftwarePackVersionResponse invokeAuthenticated(DeleteSoftwarePackVersionRequest request)
      throws Exception {
    DeleteSoftwarePackVersionResponse result = new DeleteSoftwarePackVersionResponse();

    // The key is "<id>/v<version>", for example id "foo" and version "1.0" give "foo/v1.0". Any
    // lookup exception leaves version null, which is reported as not installed, and the lock is
    // released in finally either way.
    ModelTransaction transaction = ModelService.getInstance().beginTransaction();
    SoftwarePackVersion version = null;
    try {
      version = transaction.getImmutable(SoftwarePackVersion.class, request.getId() + "/v"
          + request.getVersion());
    } catch (Exception e) {
      // ignore
    } finally {
      transaction.unlock();
    }

    if (version == null) {
      Status s = createVersionNotAvailableStatus();
      DeliveryLog.admin().log(Level.WARNING, s.getMessage());
      result.setStatus(s);
      return result;
    }

    if (SoftwareUsageServices.packVersionIsUsed(version)) {
      Status s = createVersionIsInUseStatus(version);
      DeliveryLog.admin().log(Level.WARNING, s.getMessage());
      result.setStatus(s);
      return result;
    }

    // The job runs asynchronously, so the log line and the OK status below are produced before
    // deletion happens; a later failure shows only in the job's status. The request id becomes the
    // job's alert identifier.
    new UninstallJob(version, request.getAuthentication().getUser(), request.getRequestId()).schedule();

    StringBuffer buffer = new StringBuffer();
    buffer.append("Pack [");
    buffer.append(version);
    buffer.append("] has been deleted");
    
    DeliveryLog.admin().log(Level.INFO, buffer.toString());
    result.setStatus(Status.OK_STATUS);
    return result;
  }

  private Status createVersionIsInUseStatus(SoftwarePackVersion version) {
    String statusMessage = MessageFormat.format("{0} {1} is still in use and cannot be uninstalled", version
        .getBranding().getTitle(), version.getBranding().getVersion());
    // Also returned by the job when the directory cannot be moved, so a failed rename is reported
    // as "in use".
    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, 10, statusMessage, null);
  }

  private Status createVersionNotAvailableStatus() {
    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, 10,
        "Requested pack to remove is no longer installed on this server", null);
  }

  /**
   * Each of the four location helpers reads the data-dir system property, logs a warning and
   * returns null when it is unset. For example, root "/data", id "foo" and version "1.0" give
   * /data/packs/foo/v1.0.
   */
  private File getSoftwarePackVersionLocation(SoftwarePackVersion version) {
    String root = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
    if (root == null) {
      Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING,
          "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
      return null;
    } else {
      return new File(root, "packs/" + version.getId() + "/v" + version.getVersion());
    }
  }

  /**
   * Parent of the version directory, e.g. /data/packs/foo, which holds all installed versions of
   * the pack.
   */
  private File getSoftwarePackLocation(SoftwarePackVersion version) {
    String root = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
    if (root == null) {
      Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING,
          "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
      return null;
    } else {
      return new File(root, "packs/" + version.getId());
    }
  }

  /**
   * Mirror of the version location under work/outgoing, e.g. /data/work/outgoing/packs/foo/v1.0;
   * the job renames the installed directory to this path.
   */
  private File getSoftwarePackVersionWorkLocation(SoftwarePackVersion version) {
    String root = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
    if (root == null) {
      Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING,
          "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
      return null;
    } else {
      return new File(root, "work/outgoing/packs/" + version.getId() + "/v" + version.getVersion());
    }
  }

  /**
   * The pack-level work directory, e.g. /data/work/outgoing/packs/foo; the job deletes it whole,
   * including every version moved there.
   */
  private File getSoftwarePackWorkLocation(SoftwarePackVersion version) {
    String root = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
    if (root == null) {
      Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING,
          "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
      return null;
    } else {
      return new File(root, "work/outgoing/packs/" + version.getId());
    }
  }

  @Override
  protected ClientAuthorization getAuthorization(DeleteSoftwarePackVersionRequest request, AuthenticationKey key) {
    return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_UNINSTALL,
        (DeliveryWebServiceRequest) request);
  }

  private class UninstallJob
      extends EventReportingJob {
    private SoftwarePackVersion version;

    private final String userName;

    /**
     * Null when the request carried no id; in that case the alert gets no identifier.
     */
    private String alertID;

    UninstallJob(SoftwarePackVersion version, String userName, String alertID) {
      super("Uninstall Software Pack Version");
      this.version = version;
      this.userName = userName;
      this.alertID = alertID;
    }

    protected IStatus doRun(IProgressMonitor monitor) {
      boolean contentChanged = false;
      String packTitle = version.getBranding().getTitle();
      String packVersion = version.getBranding().getVersion();

      // The search index is updated before any files are touched and regardless of whether the
      // removal later succeeds, but only for versions that expose software.
      if (version.getExposedSoftware() != null) {
        MarketplaceSearchIndexUtil.updateIndexSoftwarePackUninstall(version);
      }

      SubMonitor progress = SubMonitor.convert(monitor);

      try {
        // Moving the directory first means a failed rename returns early with the in-use status
        // and leaves the installed files, the event and the rescan untouched.
        File psvl = getSoftwarePackVersionLocation(version);
        if (psvl != null && psvl.exists()) {
          File psvwl = getSoftwarePackVersionWorkLocation(version);
          // Parent directories are created so the rename target's parent exists.
          psvwl.getParentFile().mkdirs();
          if (!psvl.renameTo(psvwl)) {
            return createVersionIsInUseStatus(version);
          }

          // Fired after the directory has left the packs tree but before the work copy is deleted.
          RuntimeEventBus.getInstance().prePackVersionRemoval(new PackVersionRemovalEvent(version));

          File psl = getSoftwarePackWorkLocation(version);
          // This step takes 9 of the progress units; the empty-pack cleanup below takes 1.
          PlatformServices.getInstance().deleteAll(psl, progress.newChild(9));

          contentChanged = true;
        }

        psvl = getSoftwarePackLocation(version);

        // list() returns null when the path is missing or not a directory. Only an empty pack
        // directory is removed, e.g. packs/foo after its last version has been moved out.
        if (psvl != null && psvl.list() != null && psvl.list().length == 0) {
          PlatformServices.getInstance().deleteAll(psvl, progress.newChild(1));

          contentChanged = true;
        }

      } catch (Exception e) {
        // Failures from the rename, the event or the deletion end the job here, without clearing
        // the cache or rescanning.
        return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
            "Failure Uninstalling " + packTitle + " " + packVersion, e);
      }

      if (contentChanged) {
        String[] whatToProcess = new String[] { "packs" };
        // For the "eclipse-discovery" pack, the server runtime's Eclipse targets are refreshed and
        // "system-config" is added to the rescan. If that update throws, the error is ignored and
        // only "packs" is rescanned.
        if (this.version.getId().equals("eclipse-discovery")) {
          ModelTransaction transaction = ModelService.getInstance().beginTransaction();
          try {
            ServerRuntime runtime = transaction.getImmutable(ServerRuntime.class, null);
            runtime.setEclipseTargets(EclipseTargetsService.getEclipseTargets());
            transaction.saveImmutable(runtime);
            whatToProcess = new String[] { "packs", "system-config" };
          } catch (Exception ex) {
            // ignore
          } finally {
            transaction.unlock();
          }
        }

        // clear cached model data before the rescan starts
        ModelCache.getInstance().clearCache();
        // The rescan covers only the categories in whatToProcess.
        new ScanAndPublishJob(null, whatToProcess).schedule();
      }

      // The final INFO status names the user who requested the uninstall.
      return new Status(IStatus.INFO, Activator.PLUGIN_ID, "Uninstalled " + packTitle + " " + packVersion + " by user "
          + userName);

    }

    protected void setupInitialAlert(Alert alert) {
      // Identifiers use the "pack-version-delete" namespace.
      if (alertID != null) {
        alert.setIdentifier(new BackgroundTaskIdentifier("pack-version-delete", alertID));
      }
      alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, "Uninstalling "
          + version.getBranding().getTitle() + " " + version.getBranding().getVersion()));
    }

  }

}
