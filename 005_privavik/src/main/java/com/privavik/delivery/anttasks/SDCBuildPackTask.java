/*
 * Ant task that uploads a pack's contents to the delivery service, requests a server-side build,
 * then blocks until the matching completion alert arrives. Ant fills the attributes through the
 * setters, and execute checks login and authorization and validates the arguments, which also
 * creates a private temporary directory. It then zips a directory source, uploads it and calls
 * buildPack. buildPack stores a timestamped request ID in listenFor, and received, called by
 * EventsService while this task is registered, matches alerts against that ID and publishes the
 * final status through the volatile packBuildResult that execute polls.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

public class SDCBuildPackTask extends Task implements DeliveryEventListener {
  private String id;
  private File packContents;
  private String versionInternal;
  private String versionPublic;
  private String versionQualifier;
  private File workDir;
  /**
   * Unique empty directory created inside workDir by validateArguments; it holds the zipped
   * archive and is deleted recursively at the end of execute.
   */
  private File privateWorkDir;
  /**
   * Name of an Ant project property that, when non-empty, receives "<id>_<versioninternal>" after
   * a successful build.
   */
  private String buildIDProperty;

  /**
   * Request ID sent with the build request; received ignores events whose target or task ID differ
   * from it, and it stays null until buildPack runs.
   */
  private String listenFor;
  /**
   * Final status of the server-side build, set by received once the matching alert is no longer
   * active; volatile so the polling loop in execute sees the write.
   */
  private volatile IStatus packBuildResult;

  public void setPackcontents(File packContents) {
    this.packContents = packContents;
  }

  public File getPackcontents() {
    return packContents;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getVersioninternal() {
    return versionInternal;
  }

  public void setVersioninternal(String version) {
    this.versionInternal = version;
  }

  public String getVersionpublic() {
    return versionPublic;
  }

  public void setVersionpublic(String versionPublic) {
    this.versionPublic = versionPublic;
  }

  public String getVersionqualifier() {
    return versionQualifier;
  }

  public void setVersionqualifier(String qualifier) {
    this.versionQualifier = qualifier;
  }

  public String getBuildIDProperty() {
    return buildIDProperty;
  }

  public void setBuildIDProperty(String buildIDProperty) {
    this.buildIDProperty = buildIDProperty;
  }
  
  public void setWorkdir(File workDir) {
    this.workDir = workDir;
  }

  public File getWorkdir() {
    return workDir;
  }

  /**
   * Any BuildException is printed and rethrown; any other Throwable, including an
   * InterruptedException from the polling sleep, is printed and wrapped in a BuildException.
   */
  public void execute() throws BuildException {
    // First, ensure we are authenticated at all
    try {
      if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
        System.out.println();
        System.out.println("You must use the SDCLoginTask prior to using this task");
        System.out.println();
        throw new BuildException("Login is required");
      }

      // Second, ensure we are authorized for this action at all
      if (!DeliveryWebServiceClient.getInstance().hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD)) {
        System.out.println();
        System.out.println("You are not authorized to build packs");
        System.out.println();
        throw new BuildException("Not authorized to build packs");
      }
      
      // Then, validate the arguments
      validateArguments();
      // Third, ensure we are also authorized for this specific pack
      {
        // source starts as the given file and is replaced by a temporary archive when packContents
        // is a directory; deletesource ensures that only that archive, not the user's own file, is
        // removed in the finally block.
        File source = packContents;
        boolean deletesource = false;
        try {
          if (!DeliveryWebServiceClient.getInstance().hasAuthorizationFor(
            AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, id)) {
            System.out.println();
            System.out.println("You are not authorized to build pack with ID [" + id + "]");
            System.out.println();
            throw new BuildException("Not authorized to build packs with ID " + id);
          }
          // Finally, build the pack
          System.out.println("Preparing to build pack " + id + " version " + versionInternal + "...");
          // Fourth, see if the content needs to be zipped
          if (packContents.isDirectory()) {
            System.out.println("Compressing pack contents for upload...");
            // The archive lives inside privateWorkDir, so its name cannot clash with other builds
            // that share workDir.
            source = new File(privateWorkDir, "pack-archive.zip");
            deletesource = true;
            zipTo(packContents, source);
          }
          // Fifth, upload the pack and get a response identifier we can use to
          // build the content
          System.out.println("Uploading pack contents for build...");
          UploadedFileIdentifier ident;
          // Lowers the delivery I/O log to WARNING for the upload only; the finally block sets it
          // to INFO again whether or not the upload fails.
          DeliveryLog.io().setLevel(Level.WARNING);
          try {
            ident = FileUploadServiceClient.getInstance().upload(source, new UploadSysOutProgressMonitor());
          } catch (DeliveryException e) {
            e.printStackTrace();
            throw new BuildException("Unable to complete upload of site: " + e.getMessage());
          } catch (IOException e) {
            throw new BuildException("Network errors or other low-level failure occurred", e);
          } finally {
            DeliveryLog.io().setLevel(Level.INFO);
          }
          // Sixth, make our request to build the pack
          System.out.println("Starting build of pack...");
          // Registering before buildPack means an alert that arrives while the request call is
          // still returning is already captured.
          EventsService.getInstance().addListener(this);
          // Listen for an alert that indicates the build has completed or failed.
          try {
            buildPack(ident);
            // Then wait for the alert message
            System.out.println("Build of pack scheduled, monitoring progress...");
            // Polls every 100 ms with no timeout; the loop ends only when received stores a
            // status, or on interrupt, which surfaces as a low-level BuildException.
            while (packBuildResult == null) {
              Thread.sleep(100);
            }
          } finally {
            // Unregisters even when buildPack throws or the wait is interrupted, so the events
            // service stops calling this task.
            EventsService.getInstance().removeListener(this);
          }
          // Only ERROR severity counts as failure, so warning or info statuses are reported as
          // success; a failure is printed but not thrown, so the Ant build carries on.
          if (!packBuildResult.matches(IStatus.ERROR)) {
            // set build ID
            if (getBuildIDProperty() != null && getBuildIDProperty().length() > 0) {
              // Example: id "core" and versioninternal "1.2.0" set the property to "core_1.2.0".
              getProject().setProperty(getBuildIDProperty(), getId() + "_" + getVersioninternal());
            }

            // Success
            System.out.println("Build of " +id + " version " + versionInternal + " has successfully completed.");
            System.out.println("");
          } else {
            // Failure
            System.out.println("Build of pack has failed:");
            System.out.println();
            dump(packBuildResult, 0);
          }
        } finally {
          if (deletesource) {
            source.delete();
          }
          // Removes the whole private directory tree, archive included, even on failure;
          // validateArguments has created it by the time this try block is entered.
          delete(privateWorkDir);
        }
      }
    } catch (BuildException e) {
      e.printStackTrace();
      throw e;
    } catch (Throwable t) {
      t.printStackTrace();
      throw new BuildException("Low-level failure occurred attempting pack build", t);
    }
  }

  /**
   * Sends the build request, making up to five attempts 2.5 s apart when an exception other than
   * BuildException occurs; a non-OK response status is dumped and thrown at once without retry.
   * Returning only means the server accepted the request, not that the build finished.
   */
  private void buildPack(UploadedFileIdentifier ident) {
    APIBuildPackRequest request = new APIBuildPackRequest();
    request.setUploadedAt(ident);
    request.setPackID(id);
    request.setVersionInternal(versionInternal);
    request.setVersionPublic(versionPublic);
    request.setVersionQualifier(versionQualifier);
    // set up a request ID that is unique for both:
    // ---- this pack, this version
    // ---- this moment in time..
    listenFor = id + "-" + versionInternal + "-" + System.currentTimeMillis();
    request.setRequestID(listenFor);
    int tries = 5;
    for (;;) {
      try {
        APIBuildPackResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
        if (!response.getStatus().isOK()) {
          dump(response.getStatus(), 0);
          throw new BuildException(response.getStatus().getMessage());
        }
        break;
      } catch (BuildException t) {
        throw t;
      } catch (Exception t) {
        // tries counts attempts: it reaches zero on the fifth consecutive failure, and that
        // failure is rethrown wrapped.
        if (--tries == 0) {
          throw new BuildException(t);
        }
      }
      try {
        // An interrupt here is swallowed and the next attempt starts at once.
        Thread.sleep(2500);
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  /**
   * Checks the required attributes in order and fails on the first problem; versionpublic and
   * versionqualifier are optional and unchecked. As a side effect it defaults workDir and creates
   * privateWorkDir, so it must run before the pack is zipped or uploaded.
   */
  private void validateArguments() {
    if (id == null || id.length() == 0) {
      throw new BuildException("An id must be provided");
    }
    if (versionInternal == null || versionInternal.length() == 0) {
      throw new BuildException("A versioninternal must be provided");
    }
    try {
      // Uses OSGi version syntax: "1.2.0" or "1.2.0.q" pass, while "1.x" throws
      // IllegalArgumentException and is reported here.
      Version.parseVersion(versionInternal);
    } catch (Exception t) {
      throw new BuildException("versioninternal of " + versionInternal + " is incorrectly formatted: " + t);
    }
    if (packContents == null) {
      throw new BuildException("A packcontents must be provided");
    }
    if (!packContents.exists()) {
      FileNotFoundException x = new FileNotFoundException(packContents.getPath() + " (packcontents)");
      x.fillInStackTrace();
      throw new BuildException(x);
    }
    if (workDir == null) {
      // Falls back to the JVM temporary directory when no workdir attribute is given.
      workDir = new File(System.getProperty("java.io.tmpdir"));
    } else if (!workDir.isDirectory()) {
      FileNotFoundException x = new FileNotFoundException(workDir.getPath() + " (workdir)");
      x.fillInStackTrace();
      throw new BuildException(x);
    }
    try {
      // createTempFile reserves a unique name in workDir; deleting it and
      // calling mkdirs turns that name into an empty directory.
      privateWorkDir = File.createTempFile("pack-build", null, workDir);
      privateWorkDir.delete();
      privateWorkDir.mkdirs();
    } catch (Exception t) {
      throw new BuildException(t);
    }
  }

  /**
   * Prints a status message to standard error indented two spaces per depth level, then its
   * exception's stack trace if any, and recurses into multi-status children one level deeper.
   */
  private void dump(IStatus status, int depth) {
    for (int i = 0; i < depth; i++) {
      System.err.print("  ");
    }
    System.err.println(status.getMessage());
    if (status.getException() != null) {
      for (int i = 0; i < depth; i++) {
        System.err.print("  ");
      }
      status.getException().printStackTrace();
    }
    if (status.isMultiStatus() && status.getChildren() != null) {
      for (IStatus child : status.getChildren()) {
        dump(child, depth + 1);
      }
    }
  }

  /**
   * Writes every file under source into zipFile through a 1 MB buffer and closes the stream even
   * on failure; the prefix is the canonical source path length plus one for the separator, so
   * entries are named relative to the source directory.
   */
  private void zipTo(File source, File zipFile) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024 * 1024));
    try {
      byte[] buf = new byte[1024 * 1024];
      File here = source.getCanonicalFile();
      // For source "/w/pack" the prefix is 8, so "/w/pack/lib/a.jar" becomes entry "lib/a.jar".
      zipTo(here, zip, buf, here.getPath().length() + 1);
    } finally {
      zip.close();
    }
  }

  /**
   * Recurses depth-first into directories and adds only regular files as entries, so empty
   * directories are not stored; child paths come from listFiles on the canonical root and so share
   * its prefix.
   */
  private void zipTo(File source, ZipOutputStream zip, byte[] buf, int prefix) throws IOException {
    if (source.isDirectory()) {
      for (File file : source.listFiles()) {
        zipTo(file, zip, buf, prefix);
      }
    } else {
      FileInputStream in = new FileInputStream(source);
      try {
        // Backslashes become forward slashes, so Windows paths give portable entry names.
        zip.putNextEntry(new ZipEntry(source.getPath().substring(prefix).replace('\\', '/')));
        int read;
        // read returns -1 at end of file; a zero-length read just writes nothing.
        while (0 <= (read = in.read(buf))) {
          zip.write(buf, 0, read);
        }
        zip.closeEntry();
      } finally {
        in.close();
      }
    }
  }

  /**
   * Deletes the children before the directory itself, since File.delete fails on a non-empty
   * directory; the boolean results of delete are not checked.
   */
  private void delete(File file) {
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        delete(child);
      }
    }
    file.delete();
  }

  /**
   * Prints progress messages addressed to this build's request ID, and records the alert status
   * once the background task with that ID is reported inactive; events for other requests are
   * ignored.
   */
  @Override
  public void received(DeliveryEvent message) {
    if (message instanceof TargetedMessageEvent) {
      TargetedMessageEvent tme = (TargetedMessageEvent) message;
      if (listenFor != null && listenFor.equals(tme.getTarget())) {
        System.out.println(tme.getMessage());
      }
    }
    if (message instanceof AlertEvent) {
      Alert a = ((AlertEvent) message).getAlert();
      if (a != null && a.getIdentifier() instanceof BackgroundTaskIdentifier) {
        BackgroundTaskIdentifier bti = (BackgroundTaskIdentifier) a.getIdentifier();
        if (listenFor != null && listenFor.equals(bti.getTaskId()) && !a.isActive()) {
          packBuildResult = a.getStatus();
        }
      }
    }
  }
}
