/*
 * Runs pack200 repacking on a jar as a p2 processing step. Whether a pack processor can be
 * obtained is checked once, when the class loads. Each run buffers the artifact into a temp file,
 * and process hands it to PulsePackerWrapper with repack options and returns the file that run
 * reports. performProcessing then copies a non-empty result to the destination and deletes it.
 */
package com.privavik.pulse2.tools.site.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.processing.AbstractBufferingStep;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

public class Repack200Step extends AbstractBufferingStep {
    private static final String PACKED_SUFFIX = ".pack.gz"; //$NON-NLS-1$

    private File incoming;
    
	/**
	 * Set once by the static block and read by every process call.
	 */
	private static boolean pack200Available;
	
	static {
		//do this only once during class load
		try {
			// An UnsupportedOperationException from this call marks pack200 unavailable for the
			// life of the class.
			PulsePacker.getPackProcessor(null);
			pack200Available = true;
		} catch (UnsupportedOperationException e) {
			pack200Available = false;
		}
	}

    protected OutputStream createIncomingStream() throws IOException {
        this.incoming = File.createTempFile("pulse.repack200.", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        return new BufferedOutputStream(new FileOutputStream(this.incoming));
    }

    protected void cleanupTempFiles() {
        super.cleanupTempFiles();
        if (this.incoming != null)
            this.incoming.delete();
    }

    protected void performProcessing() throws IOException {
        File outputFile = null;
        try {
            outputFile = process();
            // An empty result is reported as an error status instead of being copied.
            if (outputFile.length() > 0) {
                InputStream input = new BufferedInputStream(new FileInputStream(outputFile));
                FileUtils.copyStream(input, true, getDestination(), false);
            } else
                setStatus(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.artifact.optimizers", "Empty intermediate file: " + outputFile)); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            // Deleted whether or not the copy succeeded.
            if (outputFile != null)
                outputFile.delete();
        }
    }

    protected File process() throws IOException {
    	// Without pack200 the step throws FileNotFoundException from processing; the jar is not
    	// passed through unchanged.
    	if (!pack200Available) {
    		//skip processing if required classes are not available
    		throw new FileNotFoundException("Could not find pack200 command."); //$NON-NLS-1$
    	}
        PulsePackerWrapper.Options options = new PulsePackerWrapper.Options();
        options.repack = true;
        options.processAll = true;
        // The wrapper reads the buffered incoming jar and writes into the step's work directory;
        // the produced file is read back from options.lastResult after the run.
        options.input = this.incoming;
        options.outputDir = getWorkDir().getPath();
        options.verbose = true;
        PulsePackerWrapper packer = new PulsePackerWrapper();
        packer.runJarProcessor(options);
        return options.lastResult;
    }
}
