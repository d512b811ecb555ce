/*
 * Periodically deletes stale upload files. Each run scans the upload directory and the upload temp
 * directory depth first, gathers regular files last modified more than a day before the run began,
 * and deletes them with a few retries. The single shared instance then reschedules itself: for
 * just after midnight the next day on success, or one hour later on any error.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CleanUploadWorkJob extends Job {
    private static final long DAY = 86400000L; // let's delete everything older than 24 hours
    private static final boolean DEBUG = false;
    
    private static CleanUploadWorkJob instance = new CleanUploadWorkJob();
    
    private CleanUploadWorkJob() {
        super("Clean upload work job");
    }
    
    public static CleanUploadWorkJob getInstance() {
        return instance;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // Taken once so both scans use the same cutoff. A file modified 25 hours earlier gives
            // 90,000,000 ms, which is above the 86,400,000 ms limit, so it is collected.
            long now = System.currentTimeMillis();
            // A set, so a file reached by both scans is deleted only once.
            Set<File> files = new HashSet<File>();
            PlatformServices.getInstance().depthFirstVisit(FileUploadRegistry.getUploadDir(),
                    new CleanUploadFileVisitor(files, now), new NullProgressMonitor());
            PlatformServices.getInstance().depthFirstVisit(FileUploadRegistry.getUploadTempDir(),
                    new CleanUploadFileVisitor(files, now), new NullProgressMonitor());
            
            for (File f : files) {
                int tries = 0;
                // Only a delete that returns false counts as a try and is followed by a 150 ms
                // pause. A file that still fails after three such attempts stays until a later
                // run.
                while (tries < 3) { //try up to 3 times
                    try {
                        if (f.delete()) {
                            break;
                        } 
                        tries++;
                        Thread.sleep(150l);
                    } catch (Throwable e) {
                        //ignore
                    }
                }
            }
            
            //schedule job for tomorrow at 00:05
            Calendar cal = Calendar.getInstance();
            // The fields are set on today's date and then moved on one day. A run finishing at
            // 14:00 therefore waits until 00:05:05 of the following day.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 5);
            cal.set(Calendar.SECOND, 5);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            
            schedule(cal.getTimeInMillis() - System.currentTimeMillis());
        } catch (Throwable e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    "Unknown error occurred during clean upload work, rescheduling job to run in an hour", e);
            schedule(60000l * 60); //an hour from now
        }
        
        // OK is returned on both paths; the error path relies on the one-hour schedule above for
        // its retry.
        return Status.OK_STATUS;
    }
    
    private static class CleanUploadFileVisitor implements IPlatformServices.FileVisitor {
        private Set<File> files;
        private long now;
        
        public CleanUploadFileVisitor(Set<File> files, long now) {
            this.files = files;
            this.now = now;
        }
        
        @Override
        public void handle(File file, IProgressMonitor monitor) throws InterruptedException {
            long lastModified = file.lastModified();
            // Directories are never collected, so only files are removed and emptied folders stay
            // in place.
            if (file.isFile() && (now - lastModified) > DAY) {
                files.add(file);
            }
        }
    }
}
