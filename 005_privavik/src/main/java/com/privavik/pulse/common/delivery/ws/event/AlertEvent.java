/*
 * Carries an Alert as an event of type ALERT. Activity and display time come from that alert, so
 * the alert must be set before isActive, getVisibilityDuration or cloneForTransmission is called.
 */
package com.privavik.pulse.common.delivery.ws.event;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;

import org.eclipse.core.runtime.IStatus;

public class AlertEvent extends DeliveryEvent {

    private Alert alert;

    public AlertEvent() {
        super(EventType.ALERT);
    }

    public Alert getAlert() {
        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    @Override
    public boolean isActive() {
        return alert.isActive();
    }

    /**
     * @return visibility time in milliseconds, or -1
     */
    public int getVisibilityDuration() {
        // The identifier check comes first, so a system notification shows for 600000 ms even at
        // INFO; otherwise ERROR gives 600000 ms, WARNING 60000 ms, anything else -1.
        if (alert.getIdentifier() instanceof SystemNotificationIdentifier) {
            return 10 * 60 * 1000;
        } else {
            if (alert.getStatus().matches(IStatus.ERROR)) {
                return 10 * 60 * 1000;
            } else if (alert.getStatus().matches(IStatus.WARNING)) {
                return 60 * 1000;
            } else {
                return -1;
            }
        }
    }

    /**
     * The copy holds a cloned alert and the same sequence id; the constructor sets its type to
     * ALERT.
     */
    @Override
    public DeliveryEvent cloneForTransmission() {
        AlertEvent newAE = new AlertEvent();
        Alert clonedAlert = alert.clone();

        newAE.setAlert(clonedAlert);

        newAE.setSequenceID(this.getSequenceID());

        return newAE;
    }

}
