/*
 * Extends the detail-showing monitor with an overall title, a reading of work done so far, and a
 * cancel check.
 */
package com.privavik.pulse.client.common.widgets;

public interface ITransProgressMonitor extends IProgressMonitorWithDetails {
    public void setOverallTitle(String title);

    public double getWorked();
    boolean isCanceled();
}
