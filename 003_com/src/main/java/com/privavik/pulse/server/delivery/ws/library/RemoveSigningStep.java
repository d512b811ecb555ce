/*
 * Turns a signed jar into an unsigned one as a p2 processing step. The incoming artifact is
 * buffered into a temp file. process() rebuilds that zip without signature-block files and with a
 * manifest stripped of its per-entry sections. performProcessing then copies the result into the
 * step's destination stream. Processing reads the file set by createIncomingStream, so the
 * buffering must happen first, and cleanupTempFiles removes that file afterwards.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;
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

public class RemoveSigningStep extends AbstractBufferingStep {
	/**
	 * Temp jar holding the buffered input; it stays null until createIncomingStream runs, which is
	 * why cleanup checks it.
	 */
	private File incoming;
	
	protected OutputStream createIncomingStream() throws IOException {
		incoming = File.createTempFile("p2.optimizers.incoming", ".jar");
		return new BufferedOutputStream(new FileOutputStream(incoming));
	}
	
	protected void cleanupTempFiles() {
		super.cleanupTempFiles();
		if (incoming != null) {
			incoming.delete();
		}
	}

	@Override
	protected void performProcessing() throws IOException {
		File result = null;
		try {
			result = process();
			// An empty result sets an ERROR status instead of copying zero bytes. The copy
			// helper's flags close the file input but leave the destination open.
			if (result.length() > 0) {
				InputStream input = new BufferedInputStream(new FileInputStream(result));
				FileUtils.copyStream(input, true, getDestination(), false);
			} else {
				setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Empty intermediate file: " + result));
			}
		} finally {
			if (result != null) {
				result.delete();
			}
		}

	}

	private File process() throws IOException {
		File outgoing = File.createTempFile("p2.optimizers.result", ".jar");
		byte [] buffer = new byte[65536];
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(incoming));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outgoing));
		// ok becomes true only after processJar returns, so the finally block deletes a
		// half-written output on any failure, including unchecked ones.
		boolean ok = false;
		try {
			processJar(in, out, buffer, true);
			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (!ok) {
				outgoing.delete();
			}
		}
		return outgoing;
	}
	
	private void processJar(InputStream input, OutputStream output, byte[] buffer, boolean closeAtEnd) throws IOException {
		ZipInputStream zin = new ZipInputStream(input);
		try {
			// ZipOutputStream.close writes the central directory and closes what it wraps. The
			// wrapper lets a caller passing closeAtEnd false keep its own stream open.
			ZipOutputStream zout = new ZipOutputStream(wrapIfNoClose(output, closeAtEnd));
			try {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					ZipEntry dest = createDestination(entry);
					if (dest != null) {
						process(zin, entry, zout, dest, buffer);
					}
				}
				
			} finally {
				zout.close();
			}
		} finally {
			if (closeAtEnd) {
				zin.close();
			}
		}
	}
	
	private OutputStream wrapIfNoClose(OutputStream output, boolean closeAtEnd) {
		if (closeAtEnd) {
			return output;
		} else {
			// close only flushes. The three-argument write is overridden so each chunk reaches the
			// underlying stream in one call rather than byte by byte through FilterOutputStream.
			return new FilterOutputStream(output){
				@Override
				public void close() {
					try {
						flush();
					} catch (IOException e) {
					}
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}
			};
		} 
	}

	private void process(ZipInputStream input, ZipEntry entry, ZipOutputStream zout, ZipEntry dest, byte [] buffer) throws IOException {
        try { 
            // putNextEntry rejects a name already written. Such entries are recognised by their
            // message text, logged and skipped, while any other IOException propagates. Returning
            // without copying is enough, because getNextEntry moves past unread data.
            zout.putNextEntry(dest);
        } catch (IOException e) {
            //This is the duplicate entry exception, ignore this entry.
            if (e.getMessage() == null || e.getMessage().toLowerCase().indexOf("duplicate entry") < 0) {
                throw e;
            } else {
                Logger.getLogger(RemoveSigningStep.class.getName()).log(
                        Level.WARNING, 
                        "Skipping duplicate entry [" + dest.getName() + "] in Jar during removal of signing", e);
                return;
            }
        }
        
		if (entry.isDirectory()) {
			zout.closeEntry();
			return;
		}
		// Backslashes are normalised so a manifest stored as META-INF\MANIFEST.MF is stripped too.
		if (dest.getName().replace('\\', '/').equals(JarFile.MANIFEST_NAME)) {
			stripManifest(input, zout);
		} else {
			transferStream(input, zout, buffer);
		}
		zout.closeEntry();
	}

	/**
	 * Keeps the main attributes but drops every named per-entry section, which in a signed jar
	 * holds the per-file digests.
	 */
	public static void stripManifest(InputStream input, OutputStream output) throws IOException {
		Manifest manifest = new Manifest(input);
		manifest.getEntries().clear();
		manifest.write(output);
	}

	private void transferStream(ZipInputStream input, ZipOutputStream output,
			byte[] buffer) throws IOException {
		int read;
		// Stops when read returns -1 at the end of the current zip entry.
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}
	}


	
	private ZipEntry createDestination(ZipEntry source) {
		String name = source.getName().replace('\\', '/');
		// Drops META-INF files ending in .SF, .RSA or .DSA, for example META-INF/A.RSA. The length
		// check requires something after the nine-character prefix.
		if (name.startsWith("META-INF/") && name.length() > 9
				&& !name.equals(JarFile.MANIFEST_NAME)
				&& !name.equals("META-INF/eclipse.inf")
		&& (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) {
			return null;
		}
		
		// The fresh entry copies only the name, the CRC when known and the time, so sizes and
		// compression are recomputed on write.
		ZipEntry result = new ZipEntry(source.getName());
		if (source.getCrc() != -1) {
			result.setCrc(source.getCrc());
		}
		result.setTime(source.getTime());
		return result;
	}
	

}
