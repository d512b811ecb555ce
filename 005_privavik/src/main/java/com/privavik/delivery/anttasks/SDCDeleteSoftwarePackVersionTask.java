/*
 * Ant task that asks the delivery service to remove one version of a software pack and waits for
 * the outcome. execute checks login and uninstall authorization and validates id and version. It
 * registers with EventsService, sends the request through removePack, then polls the volatile
 * packDeleteResult until received stores the status of the alert whose task ID matches the request
 * ID in listenFor. A failed removal is printed but does not throw, so the Ant build continues.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionResponse;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

public class SDCDeleteSoftwarePackVersionTask extends Task implements DeliveryEventListener {
  /**
   * Timestamped request ID shared by removePack and received; it is null until removePack runs, so
   * earlier events are ignored.
   */
  private String listenFor;
  /**
   * Set by received when the matching alert becomes inactive; volatile so the polling loop in
   * execute sees it.
   */
  private volatile IStatus packDeleteResult;
  private String id;
  private String version;

  public void setId(String id) {
    this.id = id;
  }
  
  public void setVersion(String version) {
    this.version = version;
  }
  
  public void execute() throws BuildException {
    try {
      // First, ensure we are authenticated at all
      if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
        System.out.println();
        System.out.println("You must use the SDCLoginTask prior to using this task");
        System.out.println();
        throw new BuildException("Login is required");
      }

      // Second, ensure we are authorized for this action at all
      if (!DeliveryWebServiceClient.getInstance().hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_UNINSTALL)) {
        System.out.println();
        System.out.println("You are not authorized to remove packs");
        System.out.println();
        throw new BuildException("Not authorized to remove packs");
      }
      // Then, validate the arguments
      validateArguments();
      // Registered before the request is sent, so the completion alert is not missed while
      // removePack is still returning.
      EventsService.getInstance().addListener(this);
      // listen for an alert that indicates we have removed successfully or failed.
      try {
        removePack();
        // Then wait for the alert message
        System.out.println("Removal of pack version scheduled, monitoring progress...");
        // Waits with no timeout; an interrupt ends the wait and is rethrown wrapped as a low-level
        // BuildException.
        while (packDeleteResult == null) {
          Thread.sleep(100);
        }
      } finally {
        EventsService.getInstance().removeListener(this);
      }
      // Only ERROR severity is treated as failure; warning or info statuses print the success
      // message.
      if (!packDeleteResult.matches(IStatus.ERROR)) {
        // Success
        System.out.println(MessageFormat.format("Removal of {0} - {1} has successfully completed.", id, version));
        System.out.println("");
      } else {
        // Failure
        System.out.println(MessageFormat.format("Removal of {0} - {1} has failed:", id, version));
        System.out.println();
        dump(packDeleteResult, 0);
      }
    } catch (BuildException e) {
      e.printStackTrace();
      throw e;
    } catch (Throwable t) {
      t.printStackTrace();
      throw new BuildException("Low-level failure occurred deleting software pack version task", t);
    }
  }

  /**
   * Makes up to five attempts 2.5 s apart on exceptions other than BuildException; a non-OK
   * response status is printed and thrown at once without retry.
   */
  private void removePack() {
    DeleteSoftwarePackVersionRequest request = new DeleteSoftwarePackVersionRequest();
    // set up a request ID that is unique for both:
    // ---- this pack, this version
    // ---- this moment in time..
    listenFor = id + "-" + version + "-" + System.currentTimeMillis();
    request.setRequestId(listenFor);
    request.setId(id);
    // Cannot fail here because validateArguments has already parsed the same string.
    request.setVersion(Version.parseVersion(version));
    int tries = 5;
    for (;;) {
      try {
        DeleteSoftwarePackVersionResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
        if (!response.getStatus().isOK()) {
          dump(response.getStatus(), 0);
          throw new BuildException(response.getStatus().getMessage());
        }
        break;
      } catch (BuildException t) {
        throw t;
      } catch (Exception t) {
        if (--tries == 0) {
          throw new BuildException(t);
        }
      }
      try {
        Thread.sleep(2500);
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  private void validateArguments() {
    // Only null is rejected; an empty id passes, and an empty version parses to 0.0.0 under OSGi
    // rules.
    if(id == null) {
      throw new BuildException("Must provide a valid softwre version pack id");
    }
    if(version == null) {
      throw new BuildException("Must provide a valid version for the software pack removal");
    }
    
    //should be a valid version
    try {
      Version.parseVersion(version);
    } catch(Exception ex) {
      throw new BuildException("Invalid software pack version to remove", ex);
    }
  }

  @Override
  public void received(DeliveryEvent message) {
    // Prints messages targeted at this request and records the status of its background task once
    // that task is no longer active.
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
          packDeleteResult = a.getStatus();
        }
      }
    }
  }
  
  /**
   * Same recursive status printer as in the build task: two spaces per depth level, then any
   * exception trace, then children one level deeper.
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
}
