/*
 * Records one alert: an identifier, a status, progress, and start and stop times, all exposed to
 * JAXB through getters. Ids come from assignNextID, which returns strictly increasing values
 * seeded from the clock. Alerts sort by start time, then by id. clone copies the field values
 * under the instance lock, the same lock that setStoppedAt takes.
 */
package com.privavik.pulse.common.delivery.model.alert;

import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;

public class Alert implements Comparable<Alert> {
    /**
     * The last id handed out. It starts at the class-load time and is updated only while holding
     * idMutex.
     */
    private static volatile long idPrevious = System.currentTimeMillis();
    private static Object idMutex = new Object();
    
    private long id;
    /**
     * -1 means the alert has not yet started or stopped. isActive treats a stoppedAt of -1 as
     * still running.
     */
    private long startedAt = -1;
    private long stoppedAt = -1;
    private IStatus status;
    /**
     * Stays at -1 until setProgress is called.
     */
    private double progress = -1;
    private AlertIdentifier identifier;

    /**
     * The runtime subtype of the identifier picks the element name, either system-notification or
     * background-task.
     */
    @XmlElements ({
        @XmlElement (name="system-notification", type=SystemNotificationIdentifier.class),
        @XmlElement (name="background-task", type=BackgroundTaskIdentifier.class)
    })
    public AlertIdentifier getIdentifier() {
        return identifier;
    }
    
    public void setIdentifier(AlertIdentifier identifier) {
        this.identifier = identifier;
    }

    @XmlAttribute
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }

    @XmlAttribute
    public long getStartedAt() {
        return startedAt;
    }
    
    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    @XmlAttribute
    public long getStoppedAt() {
        return stoppedAt;
    }
    
    synchronized public void setStoppedAt(long stoppedAt) {
        this.stoppedAt = stoppedAt;
    }

    @XmlJavaTypeAdapter(IStatusXmlAdapter.class)
    public IStatus getStatus() {
        return status;
    }
    
    public void setStatus(IStatus status) {
        this.status = status;
    }

    @XmlTransient
    public boolean isActive() {
        return getStoppedAt() == -1;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    @XmlAttribute
    public double getProgress() {
        return progress;
    }

    public int compareTo(Alert o) {
        if (this == o)
            return 0;
        // The long difference is reduced to -1 or 1 rather than cast to int, since a cast could
        // wrap and flip the sign.
        long result = getStartedAt() - o.getStartedAt();
        if (result != 0)
            return result < 0 ? -1 : 1;
        // When start times are equal, the ids decide, so two distinct alerts compare equal only
        // when both start time and id match.
        result = id - o.id;
        if (result == 0)
            return 0;
        else
            return result < 0 ? -1 : 1;
    }
    
    /**
     * Shallow copy: the new alert shares its identifier and status objects with the original.
     */
    synchronized public Alert clone() {
        Alert alert = new Alert();
        alert.setId(id);
        alert.setIdentifier(identifier);
        alert.setProgress(progress);
        alert.setStartedAt(startedAt);
        alert.setStatus(status);
        alert.setStoppedAt(stoppedAt);
        return alert;
    }
    
    public static long assignNextID() {
        synchronized (idMutex) {
            // Example: if the clock reads 1000 but 1000 was already issued, the next id is 1001.
            // Once the clock passes idPrevious, the clock value is used again.
            long newValue = Math.max(System.currentTimeMillis(), idPrevious + 1);
            idPrevious = newValue;
            return newValue;
        }
    }
}
