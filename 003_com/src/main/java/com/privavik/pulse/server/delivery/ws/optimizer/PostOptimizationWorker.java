/*
 * Runs a list of post-optimization services in order as a reporting job, giving each 100 ticks of
 * one progress monitor, and returns the status of the last service that did not report OK. An
 * ERROR status whose exception is PostOptimizationLowDiskException asks DiskspaceMonitor whether
 * space is currently low. If it is, the loop stops and the restart runnable stays registered with
 * the monitor, so a full scan is scheduled once space recovers.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A job worker that runs the post optimization services and reports on this
 * process through events.
 * 
 * 
 */
public class PostOptimizationWorker extends EventReportingJob {

    private List<IDeliveryPostOptimizeService> postOptimizations;
    /**
     * One instance is passed to every service and to DiskspaceMonitor; the monitor keeps callbacks
     * in a HashSet and this class does not override equals, so repeated registrations fire once.
     */
    private RescheduleOnDiskspaceAvailable restartOptimizationRunnable;

    private static final class RescheduleOnDiskspaceAvailable implements
            Runnable {

        @Override
        public void run() {
            // Runs on DiskspaceMonitor's job thread when free space climbs back above its higher
            // threshold.
            DeliverySiteOptimizer.getInstance().scheduleFullScan();
        }
    }

    /**
     * Construct a post optimization worker given the postOptimization object
     * provided
     * 
     * @param postOptimizations
     *            a non null collection of post optimizers
     */
    public PostOptimizationWorker(
            List<IDeliveryPostOptimizeService> postOptimizations) {
        super("Post Optimization Worker");
        this.postOptimizations = postOptimizations;
        restartOptimizationRunnable = new RescheduleOnDiskspaceAvailable();
    }

    /**
     * Runs each post optimization service, stopping early when disk space is
     * low; returns the last non-OK status
     */
    protected IStatus doRun(IProgressMonitor monitor) {
        DeliveryLog.io().log(Level.INFO,
                "Optimizing artifacts for {0} site(s)",
                postOptimizations.size());
        // Total work is 100 per service, e.g. three services give 300, each child taking 100.
        SubMonitor subMonitor = SubMonitor.convert(monitor,
                "Optimizing artifacts for usage",
                100 * postOptimizations.size());
        IStatus result = Status.OK_STATUS;
        for (IDeliveryPostOptimizeService postOptimization : postOptimizations) {
            IStatus status = postOptimization.postOptimize(
                    restartOptimizationRunnable, subMonitor.newChild(100));
            if (!status.isOK()) {
                result = status;
                // Matches any ERROR status, not only LOW_SPACE_RESULT itself; other non-OK
                // severities are logged as warnings instead.
                if (status.matches(IDeliveryPostOptimizeService.LOW_SPACE_RESULT
                        .getSeverity())) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            status.getMessage(), status.getException());
                    // The monitor reports its last measured state, so if it has not yet seen low
                    // space the loop goes on to the next service.
                    if (status.getException() instanceof PostOptimizationLowDiskException
                            && DiskspaceMonitor.getInstance()
                                    .isLowOnDiskspace(
                                            restartOptimizationRunnable))
                        break;
                } else {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING,
                            status.getMessage(), status.getException());
                }
            }
        }
        return result;
    }

    @Override
    protected void setupInitialAlert(Alert a) {
        a.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
                "Post Optimization work required for artifacts"));
    }

}
