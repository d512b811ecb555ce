/*
 * Signs a jar as a p2 processing step. The incoming artifact is buffered into a temp file and
 * signed by the given JarSignerTools into a second temp file, and a non-empty signed file is
 * copied to the destination.
 */
package com.privavik.pulse2.tools.site.internal;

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

public class SignStep extends AbstractBufferingStep
{
	private File incoming;    
	private JarSignerTools signTool;
	
	/**
	 * signTool must be non-null, because every performProcessing call uses it.
	 */
	public SignStep(JarSignerTools signTool) {
		this.signTool = signTool;
	}
	
	protected OutputStream createIncomingStream() throws IOException
	{
        this.incoming = File.createTempFile("pulse.presign.", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        return new BufferedOutputStream(new FileOutputStream(this.incoming));
	}
	
	protected void cleanupTempFiles()
	{
		super.cleanupTempFiles();
		if (this.incoming != null)
			this.incoming.delete();
	}
		   
	protected void performProcessing() throws IOException {
		File outputFile = null;
		try {
		    try {
		    	outputFile = File.createTempFile("pulse.signed.", ".jar");
		    	// Also marked for deletion at JVM exit, on top of the delete in the finally block.
		    	outputFile.deleteOnExit();
		    	signTool.signJar(incoming, outputFile);			    	
		    } catch(IOException e) {
		    	throw e;
		    } catch (Exception e) {
		    	// Non-IO failures from the signer are wrapped in an IOException that names the
		    	// input file and keeps the original as its cause, so callers see only IOException.
		    	IOException ex = new IOException("Unable to sign " + incoming.getAbsolutePath());
		    	ex.initCause(e);
		    	throw ex;
		    }
		    // An empty signed file becomes an error status instead of an empty artifact sent
		    // downstream.
		    if (outputFile.length() > 0) {
		        InputStream input = new BufferedInputStream(new FileInputStream(outputFile));
		        FileUtils.copyStream(input, true, getDestination(), false);
		    } else
		        setStatus(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.artifact.optimizers", "Empty intermediate file: " + outputFile)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
		    if (outputFile != null)
		        outputFile.delete();
		}
	}
}
