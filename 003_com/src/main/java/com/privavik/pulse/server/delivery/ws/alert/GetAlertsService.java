/*
 * Answers an authenticated admin request for recent alerts. It rejects a non-positive maximum age,
 * then loads stored alerts that started within that age and keeps those whose status matches the
 * request's severity mask. Each kept alert is copied into a transport Alert, with an identifier
 * chosen from its type, and gathered into a sorted set. A failure on one alert is logged and that
 * alert skipped, while a failure of the whole read sets an error status on the response.
 */
package com.privavik.pulse.server.delivery.ws.alert;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsResponse;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentAlert;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetAlertsService
    extends AuthenticatedAdminWebService<GetAlertsRequest, GetAlertsResponse> {

  /** serialVersionUID */
  private static final long serialVersionUID = 1803681371831167487L;

  /**
   * Creates a new alert receive service
   */
  public GetAlertsService() {
    super(GetAlertsRequest.class);
  }
  
  
  @Override
  protected GetAlertsResponse invokeAuthenticated(GetAlertsRequest request) {
    GetAlertsResponse response = new GetAlertsResponse();
    
    long maxAlertAge = request.getMaxAlertAge();
    // A zero or negative age returns an error status at once, without opening an entity manager
    // and with no alerts set.
    if (maxAlertAge <= 0) {
      response.setStatus(
          new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Max alert age must be positive")
      );
      return response;
    }
    
    EntityManager em =
        EntityManagerServices.getInstance().createEntityManager();
    try {
      // Cutoff example: now 1,000,000 ms and maxAlertAge 60,000 give beginTime 940,000, so only
      // alerts with STARTED_AT strictly above 940,000 are returned.
      long beginTime = System.currentTimeMillis() - maxAlertAge;
      // The native query yields a raw list, so filtering by instanceof keeps only PersistentAlert
      // rows and the following cast cannot fail.
      List<PersistentAlert> alertList =
          ((List<?>)(
              em.createNativeQuery(
                  "SELECT * FROM PER_ALERT WHERE STARTED_AT > " + beginTime,
                  PersistentAlert.class
              ).getResultList()
          )).stream()
          .filter(o -> o instanceof PersistentAlert)
          .map(o -> (PersistentAlert) o)
          .collect(Collectors.toList());
      // TreeSet orders alerts by Alert's natural ordering and keeps only one of any alerts that
      // compare equal.
      SortedSet<Alert> alertSet = new TreeSet<>();
      for (PersistentAlert pAlert : alertList) {
        try {
          IStatus status = pAlert.getStatus();
          // An alert with a null status is left out, just like one that fails the mask.
          if (status != null && status.matches(request.getSeverityMask())) {
            Alert alert = new Alert();
            alert.setId(pAlert.getId());
            alert.setStartedAt(pAlert.getStartedAt());
            alert.setStoppedAt(pAlert.getStoppedAt());
            alert.setStatus(status);
            
            // BACKGROUND_JOB alerts carry their task type and id, any other type gets a
            // SystemNotificationIdentifier, and a null type gets an empty
            // BackgroundTaskIdentifier.
            if (pAlert.getType() != null) {
              switch (pAlert.getType()) {
                case BACKGROUND_JOB:
                  alert.setIdentifier(
                      new BackgroundTaskIdentifier(
                          pAlert.getBackgroundTaskType(),
                          pAlert.getBackgroundTaskId()
                      )
                  );
                  break;
                default:
                  alert.setIdentifier(new SystemNotificationIdentifier());
              }
            } else {
              alert.setIdentifier(new BackgroundTaskIdentifier());
            }
            
            alertSet.add(alert);
          }
        } catch (Exception e) {
          // The loop continues after this, so one unreadable alert does not drop the rest.
          DeliveryLog.io().log(
              Level.WARNING,
              "Could not read alert status for alert ["
                  + pAlert.getId() + "]",
              e
          );
        }
      }
      response.setAlerts(alertSet);
    } catch (Exception e) {
      DeliveryLog.io().log(
          Level.WARNING,
          "Unable to receive alerts from the database",
          e
      );
      // When the failure happens before the set is stored, the response carries this status and no
      // alerts.
      response.setStatus(
          new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not read alerts", e)
      );
    } finally {
      // The entity manager is closed on every path past the age check, including after an error.
      em.close();
    }
    return response;
  }
  
  
  @Override
  protected ClientAuthorization getAuthorization(GetAlertsRequest request, AuthenticationKey key) {
    // Access is decided by the key against the alert-retrieval restriction for this request.
    return
        key.isAuthorized(
            AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ALERTS_RETRIEVE,
            request
        );
  }
}
