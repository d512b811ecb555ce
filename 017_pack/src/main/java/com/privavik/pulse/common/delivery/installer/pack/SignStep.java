/*
 * Buffers an incoming jar in a temporary file, passes it to the JarSignerTools instance's signJar,
 * which writes its output to a second temporary file, and copies that output to the destination
 * stream. createIncomingStream must run before performProcessing, which reads the file it creates.
 * Both temporary files are deleted afterwards.
 */
package com.privavik.pulse.common.delivery.installer.pack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.processing.AbstractBufferingStep;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

/**
 * Repackaging operation that signs the incoming jar archive with the given
 * signing tool prior to passing the result to the destination output stream.
 */
@SuppressWarnings( { "restriction" })
public class SignStep extends AbstractBufferingStep {

    /** The file to which the archive contents are written */
    private File              incoming;
    private JarSignerTools    signTool;

    public SignStep( JarSignerTools signTool ) {
        this.signTool = signTool;
    }

    protected OutputStream createIncomingStream() throws IOException {
        incoming = File.createTempFile( "pulse.presign.", ".jar" ); //$NON-NLS-1$//$NON-NLS-2$
        return new BufferedOutputStream( new FileOutputStream( incoming ) );
    }

    protected void cleanupTempFiles() {
        super.cleanupTempFiles();
        if ( incoming != null )
            incoming.delete();
    }

    protected void performProcessing() throws IOException {
        File file = null;
        try {
            try {
                file = File.createTempFile( "pulse.signed.", ".jar" );
                // deleteOnExit is only a backstop; the finally block deletes the file as soon as
                // processing ends.
                file.deleteOnExit();

                // IOExceptions pass through unchanged; any other exception is wrapped in one
                // naming the incoming file, so callers only see IOException.
                signTool.signJar( incoming, file );

            } catch ( IOException iox ) {
                throw iox;
            } catch ( Exception x ) {
                IOException iox = new IOException( "Unable to sign " + incoming.getAbsolutePath() );
                iox.initCause( x );
                throw iox;
            }

            // Empty output is reported as an error status and nothing is copied.
            if ( file.length() > 0L ) {
                // The file stream is closed after copying; the destination is left open.
                FileUtils.copyStream( new BufferedInputStream( new FileInputStream( file ) ),
                                      true,
                                      getDestination(),
                                      false );
            } else {
                setStatus( new Status( IStatus.ERROR,
                                       "com.privavik.pulse.installer.software.pack.build", "Empty intermediate file: " + file ) );
            }
        } finally {
            if ( file != null ) {
                file.delete();
            }
        }
    }

}
