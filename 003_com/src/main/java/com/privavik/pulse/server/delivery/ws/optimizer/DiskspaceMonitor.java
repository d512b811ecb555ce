/*
 * Tracks whether free space on the model data directory is low, using two thresholds in megabytes
 * so the state does not flip back and forth around a single value. Callers ask through
 * isLowOnDiskspace, which starts the first check 15 seconds later. run then measures the space,
 * opens or closes the shared alert event in EventsService and reschedules itself every 30 seconds.
 * When space recovers, each Runnable registered while the state was low runs once and the set is
 * emptied. All shared state is read and changed under the instance monitor.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Periodically checks the free space of the data directory (in megabytes) and
 * raises an alert when it drops below the low threshold. The alert is only
 * cleared once the free space rises above the (higher) better threshold.
 */
public class DiskspaceMonitor extends Job {

    /**
     * Status code that ties the published alert to this monitor; events are looked up by it in the
     * constructor and in updateAlert.
     */
    private static final int LOW_DISKSPACE_CODE = 593268102;
    /**
     * Lazily created single instance, guarded by the synchronized getInstance.
     */
    private static DiskspaceMonitor instance;
    /**
     * True from a scheduling call in isLowOnDiskspace until run starts, so callers in between do
     * not schedule again.
     */
    private boolean scheduled = false;
    private boolean lowOnDiskspace = false;
    private int lowDiskspaceThreshold;
    private int betterDiskspaceThreshold;
    /**
     * Set after the first failed measurement so the failure is logged once, not every 30 seconds.
     */
    private boolean errorOnLog = false;
    /**
     * Callbacks waiting for space to recover; being a HashSet, adding the same instance again
     * keeps one copy.
     */
    private Set<Runnable> runOnGoodDiskspace = new HashSet<Runnable>();

    public static synchronized DiskspaceMonitor getInstance() {
        if (instance == null) {
            instance = new DiskspaceMonitor();
        }
        return instance;
    }

    private DiskspaceMonitor() {
        super("monitor-diskspace");
        try {
            // A missing property uses the default; a non-numeric one throws NumberFormatException
            // and falls back to the same default, e.g. "1GB" gives 1024.
            lowDiskspaceThreshold = Integer.parseInt(System.getProperty(
                    "diskspace.low.threshold", "1024"));
        } catch (Exception e) {
            lowDiskspaceThreshold = 1024;
        }
        try {
            betterDiskspaceThreshold = Integer.parseInt(System.getProperty(
                    "diskspace.better.threshold", "1124"));
        } catch (Exception e) {
            betterDiskspaceThreshold = 1124;
        }
        // Starts in the low state when EventsService already holds an alert with this code, so the
        // first check that finds enough space finalizes it.
        if (!EventsService.getInstance().getEventsMatching(
                LOW_DISKSPACE_CODE).isEmpty())
            lowOnDiskspace = true;
    }

    /**
     * Returns the last measured state, not a fresh measurement; before the first run it is false
     * unless the constructor found an existing alert. The callback is kept only when the answer is
     * true.
     */
    public synchronized boolean isLowOnDiskspace(Runnable runWhenResolved) {
        if (!scheduled) {
            scheduled = true;
            schedule(15000);
        }
        boolean value = this.lowOnDiskspace;
        if (value)
            this.runOnGoodDiskspace.add(runWhenResolved);
        return value;
    }

    /**
     * Hysteresis with the defaults 1024 and 1124: free space of 1000 MB turns the state low, 1100
     * MB keeps it low, and only 1130 MB clears it. A failed measurement gives -1, which is below
     * both thresholds and so counts as low.
     */
    protected synchronized IStatus run(IProgressMonitor monitor) {
        scheduled = false;
        int freeDiskspace = calculateFreeDiskspace();
        boolean updateToLowOnDiskspace;
        if (lowOnDiskspace)
            updateToLowOnDiskspace = (freeDiskspace < betterDiskspaceThreshold);
        else
            updateToLowOnDiskspace = (freeDiskspace < lowDiskspaceThreshold);
        if (updateToLowOnDiskspace != lowOnDiskspace) {
            updateAlert(updateToLowOnDiskspace);
            lowOnDiskspace = updateToLowOnDiskspace;
            // Callbacks run on this job's thread while the monitor lock is held; clearing
            // afterwards means each registration fires once.
            if (!lowOnDiskspace) {
                for (Runnable runnable : runOnGoodDiskspace)
                    runnable.run();
                runOnGoodDiskspace.clear();
            }
        }
        // Reschedules unconditionally, so checks continue every 30 seconds once the job has first
        // run.
        schedule(30000);
        return Status.OK_STATUS;
    }

    private void updateAlert(boolean updateToLowOnDiskspace) {
        // The first matching event is the one kept; any further matches still open (stoppedAt zero
        // or less) are closed so that only one alert stays active.
        List<?> eventsMatching = EventsService.getInstance()
                .getEventsMatching(LOW_DISKSPACE_CODE);
        AlertEvent diskspaceEvent = null;
        if (!eventsMatching.isEmpty()) {
            diskspaceEvent = (AlertEvent) eventsMatching.get(0);
            if (eventsMatching.size() > 1) {
                for (int x = 1; x < eventsMatching.size(); x++) {
                    AlertEvent event = (AlertEvent) eventsMatching.get(x);
                    if (event.getAlert().getStoppedAt() <= 0)
                        finalizeAlert(event);
                }
            }
        }
        if (updateToLowOnDiskspace) {
            // A new alert is published only when no event with this code exists at all; progress
            // -1.0 and a fresh id are set before publishing.
            if (diskspaceEvent == null) {
                String message = "Low diskspace detected on server";
                Alert alert = new Alert();
                alert.setStartedAt(System.currentTimeMillis());
                alert.setStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, LOW_DISKSPACE_CODE, message, null));
                alert.setProgress(-1.0);
                alert.setId(Alert.assignNextID());
                AlertEvent lowDiskspaceAlert = new AlertEvent();
                lowDiskspaceAlert.setAlert(alert);
                EventsService.getInstance().publish(lowDiskspaceAlert);
            }
        } else {
            // Recovery closes the kept event only if it is still open.
            if (diskspaceEvent != null
                    && diskspaceEvent.getAlert().getStoppedAt() <= 0)
                finalizeAlert(diskspaceEvent);
        }
    }

    /**
     * Sets the stop time first so the message shows the real start and stop in SimpleDateFormat's
     * default pattern, then replaces the warning with an INFO status and pushes the change through
     * EventsService.update.
     */
    protected void finalizeAlert(AlertEvent diskspaceEvent) {
        diskspaceEvent.getAlert().setStoppedAt(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat();
        String start = format.format(new Date(diskspaceEvent.getAlert()
                .getStartedAt()));
        String stop = format.format(new Date(diskspaceEvent.getAlert()
                .getStoppedAt()));
        String message = MessageFormat.format(
                "Low diskspace detected at {0} was fixed at {1}", start, stop);
        diskspaceEvent.getAlert().setStatus(
                new Status(IStatus.INFO, Activator.PLUGIN_ID, message));
        EventsService.getInstance().update(diskspaceEvent);
    }

    private int calculateFreeDiskspace() {
        try {
            // Bytes available divided by 1024*1024 and cast to int, e.g. 2147483648 bytes gives
            // 2048.
            return (int) (PlatformServices.getInstance()
                    .calculateDiskspace(ModelTransaction.getDataDirectory())
                    .getBytesAvailable() / (1024 * 1024));
        } catch (Exception e) {
            if (!errorOnLog) {
                errorOnLog = true;
                DeliveryLog.io().log(Level.SEVERE,
                        "Can not calculate disk space", e);
            }
        }
        return -1;
    }
}
