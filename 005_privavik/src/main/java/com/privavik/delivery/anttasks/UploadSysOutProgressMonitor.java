/*
 * Prints upload progress to standard output as a whole percentage, at most once every ten seconds
 * and only when work is reported. beginTask must run first to set the total and the first report
 * time, and cancellation is never signalled.
 */
package com.privavik.delivery.anttasks;

import org.eclipse.core.runtime.IProgressMonitor;

public class UploadSysOutProgressMonitor implements IProgressMonitor {
    private static final int EVERY_TEN_SECONDS = 10 * 1000;
    private double totalWork;
    private double worked = 0;
    private long nextReport;
    
    @Override
    public void beginTask(String taskName, int totalWork) {
        this.totalWork = totalWork;
        nextReport = System.currentTimeMillis() + EVERY_TEN_SECONDS;
    }

    @Override
    public void done() {
    }

    @Override
    public void internalWorked(double work) {
        worked += work;
        // With totalWork 200 and worked 50 it prints "Uploading: 25%", and the deadline moves ten
        // seconds past the current time.
        if (System.currentTimeMillis() > nextReport) {
            System.out.println("Uploading: " + (int) (worked / totalWork * 100) + "%");
            nextReport = System.currentTimeMillis() + EVERY_TEN_SECONDS;
        }
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void setCanceled(boolean value) {
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
        internalWorked(work);
    }

}
