/*
 * Signs a jar as a p2 processing step. The incoming artifact is buffered into a temp file.
 * performProcessing hands that file and a new temp file to the JarSignerTools given at
 * construction, then copies the signed result to the destination stream and deletes it.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.processing.AbstractBufferingStep;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

public class SignStep extends AbstractBufferingStep {
	private File incoming;
	private JarSignerTools signTool;
	public SignStep(JarSignerTools signTool){
		this.signTool = signTool;
	}
	protected OutputStream createIncomingStream() throws IOException {
		incoming = File.createTempFile("pulse.presign.", ".jar");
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
			try { 
				result = File.createTempFile("pulse.signed.", ".jar");
				// The file is registered for deletion at exit in addition to the delete in the
				// finally block below.
				result.deleteOnExit();
				signTool.signJar(incoming, result);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				IOException _e = new IOException("Unable to sign "+incoming.getAbsolutePath());
				_e.initCause(e);
				throw _e;
			}
			// Zero length means signing produced nothing, so an ERROR status is set and nothing is
			// copied.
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

}
