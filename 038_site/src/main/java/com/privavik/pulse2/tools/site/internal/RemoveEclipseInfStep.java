/*
 * Rewrites a jar without its META-INF/eclipse.inf entry, as one step of a p2 artifact processing
 * chain. The incoming artifact is written through the stream from createIncomingStream into a temp
 * file. performProcessing then calls process, which streams that file entry by entry through
 * processJar into a second temp file, and copies a non-empty result to the destination.
 * createDestination decides for each entry whether it is kept, and cleanupTempFiles removes the
 * incoming file.
 */
package com.privavik.pulse2.tools.site.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.processing.AbstractBufferingStep;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

/**
 * Step that removes META-INF/eclipse.inf from Jar files.
 * 
 */
public class RemoveEclipseInfStep extends AbstractBufferingStep {
    
    /**
     * Temp jar holding the incoming artifact; createIncomingStream sets it and process reads it,
     * so it must exist before processing runs.
     */
    private File incoming;

    protected OutputStream createIncomingStream() throws IOException {
        incoming = File.createTempFile("p2.optimizers.incoming", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        return new BufferedOutputStream(new FileOutputStream(this.incoming));
    }

    /**
     * Deletes the incoming temp file after the base class cleanup; the null check covers the case
     * where no incoming stream was ever created.
     */
    protected void cleanupTempFiles() {
        super.cleanupTempFiles();
        if (incoming != null)
            incoming.delete();
    }

    protected void performProcessing() throws IOException {
        File processed = null;
        try {
            // Process the original jar....
            processed = process();
            // A zero-length result is reported as an error status instead of being copied
            // downstream as an empty artifact; the copy is asked to close the file stream but
            // leave the destination open.
            if (processed.length() > 0) {
                // Copy the intermediate result
                FileUtils.copyStream(new BufferedInputStream(new FileInputStream(processed)), true, getDestination(), false);
            } else {
                setStatus(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.artifact.optimizers", "Empty intermediate file: " + processed)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            // Runs on success and on failure so the intermediate file never outlives the call;
            // processed is still null if process threw.
            if (processed != null)
                processed.delete();
        }
    }

    /**
     * Returns a new temp file holding the rewritten jar; the caller owns it and must delete it.
     */
    private File process() throws IOException {
        File resultFile = File.createTempFile("p2.optimizers.result", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        // One 64 KB buffer is shared by every entry instead of being allocated per entry.
        byte[] buffer = new byte[64 * 1024];
        InputStream input = new BufferedInputStream(new FileInputStream(this.incoming));
        OutputStream output = new BufferedOutputStream(new FileOutputStream(resultFile));
        boolean success = false;
        try {
            // closeStreams is true, so processJar closes both file streams when it is done.
            processJar(input, output, buffer, true);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // On failure the partial result file is removed before the exception propagates.
            if (!success)
                resultFile.delete();
        }
        return resultFile;
    }

    /**
     * Copies each entry from input to output, skipping any entry for which createDestination
     * returns null; closing the ZipOutputStream writes the central directory.
     */
    private void processJar(InputStream input, OutputStream output, byte[] buffer, boolean closeStreams) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(input);
        try {
            ZipOutputStream zipOutputStream = new ZipOutputStream(wrapIfNoClose(output, closeStreams));
            try {
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    ZipEntry destinationEntry = createDestination(entry);
                    if (destinationEntry != null) {
                        process(zipInputStream, entry, zipOutputStream, destinationEntry, buffer);
                    }
                }
            } finally {
                zipOutputStream.close();
            }
        } finally {
            // The input is closed only when the caller hands over ownership; process always passes
            // true here.
            if (closeStreams)
                zipInputStream.close();
        }
    }

	/**
	 * Unless closeStreams is set, wraps the stream so that closing it only flushes.
	 */
	private OutputStream wrapIfNoClose(OutputStream output, boolean closeStreams) {
		// With closeStreams true, the zip stream owns the underlying output and closes it
		// directly.
		if (closeStreams) {
			return output; //do not wrap with flushing output stream
		} else {
			return new FilterOutputStream(output) {
				// Closing only flushes, which leaves the wrapped stream open for its owner; a
				// flush failure is ignored.
				public void close() {
					try {
						flush();
					} catch(IOException e){
						//do nothing
					}
				};
				
				// Forwards whole arrays, because FilterOutputStream's default writes them one byte
				// at a time.
				public void write(byte[] buffer, int offset, int length) throws IOException {
					out.write(buffer, offset, length);
				};
			};
		}
	}

    private void process(ZipInputStream input, ZipEntry sourceEntry, ZipOutputStream output, ZipEntry destinationEntry, byte[] buffer) throws IOException {
        output.putNextEntry(destinationEntry);
        // Directory entries carry no data, so they are closed right after being opened.
        if (sourceEntry.isDirectory()) {
            output.closeEntry();
            return;
        }
        // just transfer bytes
        transferStream(input, output, buffer);
        output.closeEntry();
    }
    
    // Copy only the main section of the manifest, up to the first blank line
    protected void stripManifest(ZipInputStream input, ZipOutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        PrintStream out = new PrintStream(output);
        boolean inMainSection = false;
        String line;
        while ((line = in.readLine()) != null) {
            if (inMainSection) {
                continue;
            }
            out.println(line);
            if (line.trim().length() == 0) {
                inMainSection = true;
            }
        }
    }

    private void transferStream(ZipInputStream input, ZipOutputStream output, byte[] buffer) throws IOException {
        int bytesRead = 0;
        // ZipInputStream.read returns -1 at the end of the current entry, so the loop never reads
        // into the next entry.
        while ((bytesRead = input.read(buffer)) > 0)
            output.write(buffer, 0, bytesRead);
    }

    private ZipEntry createDestination(ZipEntry entry) {
        // Backslashes are normalised only for the name check; the new entry keeps the original
        // name.
        String name = entry.getName().replace('\\', '/');
        // The length test requires something after "META-INF/" (9 characters), so the directory
        // entry itself is never dropped.
        if (name.startsWith("META-INF/") && name.length() > 9) //$NON-NLS-1$		
        {
            // delete only eclipse.inf file
            if (name.equals("META-INF/eclipse.inf")) { //$NON-NLS-1$
                // Returning null tells processJar to skip this entry; the next getNextEntry call
                // passes over its unread data.
                return null;
            }
        }
        // A fresh entry is built, so the compressed size and method are not carried over and the
        // output stream applies its default compression.
        ZipEntry result = new ZipEntry(entry.getName());
        // -1 means the CRC is unknown, for example when the source header defers it to a data
        // descriptor; only a known value is copied, and here the bytes are copied unchanged.
        if (entry.getCrc() != -1)
            result.setCrc(entry.getCrc());
        result.setTime(entry.getTime());
        return result;
    }
}
