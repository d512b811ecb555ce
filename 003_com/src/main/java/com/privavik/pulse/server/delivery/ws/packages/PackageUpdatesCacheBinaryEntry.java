package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache.CacheMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Cached response body, held either in memory or in a temporary file. Readers are counted on the
 * file so it is never deleted while a response is still streaming it.
 */
public class PackageUpdatesCacheBinaryEntry extends PackageUpdatesCacheEntry {
    /**
     * The length of the content.
     */
    private int contentLength;

    /**
     * The content of the data that can be cached (if CacheMode is IN_MEMORY).
     */
    private byte[] binaryDataInMemory;

    /**
     * The content of the data that can be cached (if CacheMode is ON_DISK).
     */
    private FileWithAccessCount binaryDataAsFile;

    public PackageUpdatesCacheBinaryEntry(PackageUpdatesCacheKey aKey,
            File binaryData) {
        super(aKey);

        binaryDataAsFile = new FileWithAccessCount(binaryData);
        // The length is taken from the file once, here, and later sizes the buffer when the data
        // is loaded into memory.
        contentLength = (int) binaryData.length();

        setCacheMode(CacheMode.ON_DISK);
    }

    public PackageUpdatesCacheBinaryEntry(PackageUpdatesCacheKey aKey,
            byte[] binaryData) {
        super(aKey);
        binaryDataInMemory = binaryData;
        contentLength = binaryData.length;
        setCacheMode(CacheMode.IN_MEMORY);
    }

    @Override
    protected void switchCacheMode(CacheMode newMode) {
        CacheMode oldMode = getCacheMode();
        if (oldMode == newMode) {
            /*
             * Nothing to do.
             */
            return;
        }
        if (PackageUpdatesCache.DEBUG) {
            DeliveryLog
                    .io()
                    .log(Level.INFO,
                            "PackageUpdatesCache: Switching to new storage mode ["
                                    + newMode + "] for " + getKey());
        }
        // This lock guards the storage fields and readCount. writeResponse takes the same lock to
        // snapshot them, so a reader sees either the old storage or the new one.
        synchronized (this) {
            switch (newMode) {
            case NOT_AVAILABLE: {
                /*
                 * We no longer have the data available, clean all references
                 * and request to delete the underlying file.
                 */
                if (oldMode == CacheMode.ON_DISK) {
                    // Delete at once only if no reader has the file. If it is busy or the delete
                    // fails, the job retries every 5 seconds.
                    if (binaryDataAsFile.readCount > 0
                            || !binaryDataAsFile.file.delete()) {
                        new CleanTempFile(binaryDataAsFile).schedule(5000);
                    }
                }
                // -1 marks an unavailable entry; dump prints it as the length.
                contentLength = -1;
                binaryDataInMemory = null;
                binaryDataAsFile = null;
                break;
            }
            case IN_MEMORY: {
                /*
                 * We are keeping data in memory, so just hold it and delete the
                 * temporary file.
                 */
                try {
                    // The buffer is sized from the length recorded when the file was taken.
                    // readFully throws if the file is shorter, which ends in the
                    // IllegalStateException below.
                    byte[] data = new byte[contentLength];
                    final FileInputStream fis = new FileInputStream(
                            binaryDataAsFile.file);
                    try {
                        new DataInputStream(fis).readFully(data);
                    } finally {
                        fis.close();
                    }
                    // The in-memory copy is set before the file is released, so the data is never
                    // without a holder.
                    binaryDataInMemory = data;
                    // Post the job to delete temp, in case other request is
                    // reading it
                    if (binaryDataAsFile.readCount > 0
                            || !binaryDataAsFile.file.delete()) {
                        // See if it can be re-scheduled later for deletion
                        new CleanTempFile(binaryDataAsFile).schedule(5000);
                    }
                    binaryDataAsFile = null;
                    break;
                } catch (IOException ex) {
                    /*
                     * Unlikely to happen. The response stream need to read the
                     * file in order to send data.
                     */
                    throw new IllegalStateException(
                            "Unable to read file, however response would need to do the same. Unable to proceed.",
                            ex);
                }
            }
            case ON_DISK: {
                /*
                 * Create temporary file with the data and hold it.
                 */
                try {
                    // Create a temp file in zip format
                    File zipFile = File.createTempFile("updates", ".zip", //$NON-NLS-1$ //$NON-NLS-2$
                            PackageUpdatesCache.getInstance().getWorkDir());

                    final FileWithAccessCount fileToRead = new FileWithAccessCount(
                            zipFile);
                    FileOutputStream fos = new FileOutputStream(zipFile);
                    try {
                        fos.write(binaryDataInMemory);
                    } finally {
                        fos.close();
                    }
                    // The fields change only after the write has finished. A failed write
                    // therefore leaves the entry in memory mode.
                    binaryDataAsFile = fileToRead;
                    binaryDataInMemory = null;
                    break;
                } catch (IOException ex) {
                    /*
                     * Unlikely to happen. The response stream need to create
                     * and store the file in order to send data.
                     */
                    throw new IllegalStateException(
                            "Unable to write file, however response would need to do the same. Unable to proceed.",
                            ex);
                }
            }
            }
            // The base mode is updated last. If an exception is thrown above, the entry keeps its
            // old mode.
            super.switchCacheMode(newMode);
        }
    }

    /**
     * Job that attempts cleanup of a temporary file once no request is reading
     * it any longer. Reschedules itself until the file is deleted.
     */
    private class CleanTempFile extends Job {
        private FileWithAccessCount fileToClean;

        protected CleanTempFile(FileWithAccessCount fileToClean) {
            super("cleanup-temp"); //$NON-NLS-1$
            this.fileToClean = fileToClean;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Locks on the owning entry, the same lock that guards readCount changes in
            // writeResponse.
            synchronized (PackageUpdatesCacheBinaryEntry.this) {
                if (fileToClean.readCount == 0) {
                    if (fileToClean.file.delete()) {
                        /*
                         * All done
                         */
                        return Status.OK_STATUS;
                    }
                }
            }
            // Reached both when the file is still being read and when the delete fails. The job
            // keeps retrying until the delete succeeds.
            schedule(5000); // try again in 5 sec.
            return Status.OK_STATUS;
        }
    }

    /**
     * Contains a file, and the number of readers.
     */
    private class FileWithAccessCount {
        protected File file;
        protected int readCount = 0;

        public FileWithAccessCount(File file) {
            this.file = file;
        }
    }

    @Override
    public void writeResponse(String methodName, HttpServletResponse resp)
            throws IOException, CacheResponseNotAvailable {

        CacheMode cacheMode;
        FileWithAccessCount fileToRead = null;
        byte[] data = null;
        int contentLength;
        // Only the snapshot and the reader count are taken under the lock. The I/O below runs
        // outside it, so a slow client does not block mode switches.
        synchronized (this) {
            switch (getCacheMode()) {
            case IN_MEMORY: {
                data = binaryDataInMemory;
                break;
            }
            case ON_DISK: {
                fileToRead = binaryDataAsFile;
                // Keeps the file from being deleted while it is streamed. It is always decremented
                // in the finally below.
                fileToRead.readCount++;
                break;
            }
            case NOT_AVAILABLE:
                throw new CacheResponseNotAvailable();
            }
            contentLength = this.contentLength;
            cacheMode = getCacheMode();
        }
        try {
            for (IHeaderProvider headerProvider : getHeaders()) {
                headerProvider.addHeaders(methodName, resp);
            }
            resp.setContentLength(contentLength);
            OutputStream respOS = resp.getOutputStream();
            switch (cacheMode) {
            case IN_MEMORY: {
                respOS.write(data);
                break;
            }
            case ON_DISK: {
                // The buffer is at most 512 KiB. For example, a 100-byte file gets a 100-byte
                // buffer. With a length of 0, the read returns 0 and nothing is written.
                byte[] buffer = new byte[Math.min(512 * 1024, contentLength)];
                final FileInputStream fis = new FileInputStream(
                        fileToRead.file);
                try {
                    int read;
                    while ((read = fis.read(buffer)) > 0) {
                        respOS.write(buffer, 0, read);
                    }
                } finally {
                    fis.close();
                }

                break;
            }
            }
            respOS.close();

        } finally {
            // Only ON_DISK incremented the count. The decrement also runs if the header providers
            // or the client write throw.
            if (cacheMode == CacheMode.ON_DISK) {
                synchronized (this) {
                    fileToRead.readCount--;
                }
            }
        }
    }

    @Override
    protected int getContentLength() {
        return contentLength;
    }

    @Override
    protected void flushCache() {
        switchCacheMode(CacheMode.NOT_AVAILABLE);
    }
}
