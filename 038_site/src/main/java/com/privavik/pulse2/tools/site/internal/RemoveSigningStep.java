/*
 * Strips jar signing from an artifact as a p2 processing step. Files under META-INF ending in .SF,
 * .RSA or .DSA are dropped, per-entry manifest sections are removed, and nested jars are processed
 * the same way. The artifact is buffered into a temp file, and process rewrites it entry by entry
 * through processJar into a second temp file. performProcessing copies that result to the
 * destination. Duplicate entries that the zip writer rejects are logged and skipped instead of
 * failing the step.
 */
package com.privavik.pulse2.tools.site.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.processing.AbstractBufferingStep;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

/**
 * Step that removes Jar signing from Jar files.
 * 
 */
public class RemoveSigningStep extends AbstractBufferingStep {
    
    /**
     * Temp jar holding the buffered incoming artifact; it must be created by createIncomingStream
     * before process reads it.
     */
    private File incoming;

    protected OutputStream createIncomingStream() throws IOException {
        incoming = File.createTempFile("p2.optimizers.incoming", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        return new BufferedOutputStream(new FileOutputStream(this.incoming));
    }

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
            // An empty result becomes an error status rather than an empty artifact sent
            // downstream.
            if (processed.length() > 0) {
                // Copy the intermediate result
                FileUtils.copyStream(new BufferedInputStream(new FileInputStream(processed)), true, getDestination(), false);
            } else {
                setStatus(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.artifact.optimizers", "Empty intermediate file: " + processed)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            // The intermediate file is deleted on every path once it exists.
            if (processed != null)
                processed.delete();
        }
    }

    private File process() throws IOException {
        File resultFile = File.createTempFile("p2.optimizers.result", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        byte[] buffer = new byte[64 * 1024];
        InputStream input = new BufferedInputStream(new FileInputStream(this.incoming));
        OutputStream output = new BufferedOutputStream(new FileOutputStream(resultFile));
        boolean success = false;
        try {
            // Top-level call: closeStreams is true, so both temp file streams are closed by
            // processJar.
            processJar(input, output, buffer, true);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // A failed run leaves no partial result file behind.
            if (!success)
                resultFile.delete();
        }
        return resultFile;
    }

    /**
     * Called both for the top-level jar and, with closeStreams false, for each jar nested inside
     * it, sharing the same buffer.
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
            // For a nested jar the input is the outer ZipInputStream, so it must stay open for the
            // remaining outer entries.
            if (closeStreams)
                zipInputStream.close();
        }
    }

	/**
	 * Unless closeStreams is set, wraps the stream so that closing it only flushes.
	 */
	private OutputStream wrapIfNoClose(OutputStream output, boolean closeStreams) {
		if (closeStreams) {
			return output; //do not wrap with flushing output stream
		} else {
			return new FilterOutputStream(output) {
				// Used for nested jars: the inner ZipOutputStream close writes its central
				// directory and then only flushes, so the outer entry stays open.
				public void close() {
					try {
						flush();
					} catch(IOException e){
                        // do nothing
					}
				};
				
				// Forwards whole arrays instead of FilterOutputStream's byte-at-a-time default.
				public void write(byte[] buffer, int offset, int length) throws IOException {
					out.write(buffer, offset, length);
				};
			};
		}
	}

    private void process(ZipInputStream input, ZipEntry sourceEntry, ZipOutputStream output, ZipEntry destinationEntry, byte[] buffer) throws IOException {
        try {
            output.putNextEntry(destinationEntry);
        } catch (IOException e) {
            // ZipOutputStream rejects a name it has already written with an exception whose
            // message contains "duplicate entry"; only that case is matched, case-insensitively,
            // and any other failure is rethrown.
            if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) //$NON-NLS-1$
            {
                // duplicate entry, skip the file
                Logger.getLogger(RemoveSigningStep.class.getName()).log(Level.WARNING, "Skipping duplicate entry [" + destinationEntry.getName() + "] in Jar during removal of signing", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // Returning leaves the entry's data unread; the caller's next getNextEntry skips
                // past it.
                return;
            } else {
                throw e;
            }
        }
        if (sourceEntry.isDirectory()) {
            output.closeEntry();
            return;
        }
        // The manifest check uses this normalised name, while the nested-jar check below uses the
        // raw name.
        String destinationEntryName = destinationEntry.getName().replace('\\', '/');
        // The manifest has its per-entry sections removed. A name ending in .jar is recursed into,
        // so the inner zip reads only this entry's bytes and writes a whole zip into it. Anything
        // else is copied unchanged.
        if ((destinationEntryName).equals("META-INF/MANIFEST.MF")) { //$NON-NLS-1$ 
            stripManifest(input, output);
        } else if (destinationEntry.getName().endsWith(".jar")) //$NON-NLS-1$
        {
            // process recursively Jar file inside
            processJar(input, output, buffer, false);
        } else {
            // Not a Jar file, just transfer bytes
            transferStream(input, output, buffer);
            
        }
        // Closes the entry after its data; for a nested jar this follows the inner writer's
        // flush-only close.
        output.closeEntry();
    }

    // Copy and remove signing entries, leaving Main section intact
    public static void stripManifest(InputStream input, OutputStream output) throws IOException {
        // Manifest parses the main attributes and the named sections that signing fills with
        // per-entry digests; clearing the named sections leaves only the main section for write,
        // and the output stays open.
        Manifest manifest = new Manifest(input);
        manifest.getEntries().clear();
        manifest.write(output);
    }

    private void transferStream(ZipInputStream input, ZipOutputStream output, byte[] buffer) throws IOException {
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer)) > 0)
            output.write(buffer, 0, bytesRead);
    }

    private ZipEntry createDestination(ZipEntry entry) {
        String name = entry.getName().replace('\\', '/');
        // Only names under META-INF/ with something after the slash are checked; nested paths such
        // as META-INF/x/A.RSA match too.
        if (name.startsWith("META-INF/") && name.length() > 9) { //$NON-NLS-1$		
            // skip signature files, keep the manifest and eclipse.inf
            if (!name.equals("META-INF/MANIFEST.MF") && !name.equals("META-INF/eclipse.inf") && //$NON-NLS-1$ //$NON-NLS-2$
                (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) { //$NON-NLS-1$ //$NON-NLS-2$
                // Example: META-INF/CERT.SF and META-INF/CERT.RSA return null and are skipped,
                // while META-INF/MANIFEST.MF is kept; the suffix test is case-sensitive, so
                // cert.sf is kept.
                return null;
            }
        }
        ZipEntry result = new ZipEntry(entry.getName());
        // A CRC is copied only when the source header knows it (not -1); otherwise it is left for
        // the output stream to compute.
        if (entry.getCrc() != -1)
            result.setCrc(entry.getCrc());
        result.setTime(entry.getTime());
        return result;
    }
}
