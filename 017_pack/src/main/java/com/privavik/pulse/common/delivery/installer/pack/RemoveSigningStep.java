/*
 * Buffers an incoming jar to a temporary file, then streams its entries into a second temporary
 * file, dropping .SF, .RSA and .DSA files under META-INF and clearing the per-entry sections of
 * META-INF/MANIFEST.MF, before copying the result to the destination. createIncomingStream must
 * have run first, since it sets the incoming file that performProcessing reads through process and
 * processJar. Other entries are copied unchanged, except that a repeated entry name is skipped.
 * The result file is deleted in performProcessing and the incoming file in cleanupTempFiles.
 */
package com.privavik.pulse.common.delivery.installer.pack;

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
 * Repackaging operation that removes all digital signing related entries from
 * the incoming jar archive prior to passing the result to the
 * destination output stream.
 */
@SuppressWarnings( { "restriction" })
public class RemoveSigningStep extends AbstractBufferingStep {

    /** The file to which the archive contents are written */
    private File              incoming;

    protected OutputStream createIncomingStream() throws IOException {
        // The field holds the latest file created here, which process reads and cleanupTempFiles
        // deletes.
        incoming = File.createTempFile( "p2.optimizers.incoming", ".jar" ); //$NON-NLS-1$//$NON-NLS-2$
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
            file = process();
            // A zero-length result is reported as an error status and the destination receives
            // nothing.
            if ( file.length() > 0L ) {
                // Closes the temporary file's stream (true) but leaves the destination open
                // (false).
                FileUtils.copyStream( new BufferedInputStream( new FileInputStream( file ) ),
                                      true,
                                      getDestination(),
                                      false );
            } else {
                setStatus( new Status( IStatus.ERROR,
                                       "com.privavik.pulse.common.delivery.installer.pack", "Empty intermediate file: " + file ) );
            }
        } finally {
            // file stays null only if process threw, and process has then already deleted its
            // partial output.
            if ( file != null ) {
                file.delete();
            }
        }
    }

    private File process() throws IOException {
        File result = File.createTempFile( "p2.optimizers.result", ".jar" ); //$NON-NLS-1$//$NON-NLS-2$
        // One 64 KiB buffer is shared by all copied entries.
        byte[] buffer = new byte[65536];
        BufferedInputStream input = new BufferedInputStream( new FileInputStream( this.incoming ) );
        BufferedOutputStream output = new BufferedOutputStream( new FileOutputStream( result ) );
        boolean success = false;
        try {
            processJar( input, output, buffer, true );
            success = true;
        } catch ( IOException e ) {
            e.printStackTrace();
            throw e;
        } finally {
            // Only a failed, partial output is deleted; on success performProcessing owns and
            // deletes the file.
            if ( ! success ) {
                result.delete();
            }
        }
        return result;
    }

    private void processJar( InputStream input,
                             OutputStream output,
                             byte[] buffer,
                             boolean closeWhenDone ) throws IOException {
        ZipInputStream zipIn = new ZipInputStream( input );

        try {
            ZipOutputStream zipOut = new ZipOutputStream( wrapIfNoClose( output,
                                                                         closeWhenDone ) );
            try {
                ZipEntry inputEntry;
                // Each entry is mapped by createDestination and either dropped (null) or copied,
                // the copy consuming that entry's data from zipIn.
                while ( ( inputEntry = zipIn.getNextEntry() ) != null ) {
                    ZipEntry outputEntry = createDestination( inputEntry );
                    if ( outputEntry != null ) {
                        process( zipIn, inputEntry, zipOut, outputEntry, buffer );
                    }
                }
            } finally {
                // Finishes the archive; since closeWhenDone is true the output is not wrapped, so
                // the file stream is closed too.
                zipOut.close();
            }
        } finally {
            if ( closeWhenDone )
                zipIn.close();
        }
    }

    private OutputStream wrapIfNoClose( OutputStream output,
                                        boolean doClosing ) {
        // Without closing, the wrapper turns close into a flush, so the caller's stream stays open
        // after the zip writer is closed.
        if ( doClosing )
            return output;
        return new FilterOutputStream( output ) {

            /*
             * (non-Javadoc)
             * @see java.io.FilterOutputStream#close()
             */
            public void close() {
                try {
                    flush();
                } catch ( IOException x ) {
                    // ignore: closing is a NOOP in this implementation
                }
            }

            /**
             * Overridden for performance. Writing the entire buffer is faster than
             * writing byte-by-byte. see FilterOutputStream#write(byte[], int, int)
             */
            public void write( byte[] buffer, int off, int len ) throws IOException {
                out.write( buffer, off, len );
            }

        };
    }

    private void process( ZipInputStream ins,
                          ZipEntry inEntry,
                          ZipOutputStream outs,
                          ZipEntry outEntry,
                          byte[] buffer ) throws IOException {

        try {
            // A repeated entry name makes putNextEntry fail; that case is recognised by the
            // message text, logged and skipped, and the next getNextEntry passes over the unread
            // data. Other failures propagate.
            outs.putNextEntry( outEntry );
        } catch ( IOException x ) {
            if ( x.getMessage() != null
                    && x.getMessage().toLowerCase().indexOf( "duplicate entry" ) >= 0 ) { //$NON-NLS-1$
                // detected duplicate entry: skip
                Logger.getLogger( RemoveSigningStep.class.getName() ).log( Level.WARNING,
                                                                           "Skipping duplicate entry [" + outEntry.getName() + "] in Jar during removal of signing", //$NON-NLS-1$ //$NON-NLS-2$
                                                                           x );
                return;
            }
            throw x;
        }
        // Directory entries have no data, so they are closed as soon as they are opened.
        if ( inEntry.isDirectory() ) {
            outs.closeEntry();
            return;
        }

        // Backslashes are normalised, so "META-INF\MANIFEST.MF" also gets its per-entry sections
        // cleared.
        String name = outEntry.getName().replace( '\\', '/' );
        if ( name.equals( "META-INF/MANIFEST.MF" ) ) { //$NON-NLS-1$
            stripManifest( ins, outs );
        } else {
            transferStream( ins, outs, buffer );
        }
        outs.closeEntry();
    }

    public static void stripManifest( InputStream ins, OutputStream outs ) throws IOException {
        // Reads up to the end of the current zip entry, which the zip stream reports as end of
        // stream.
        Manifest manifest = new Manifest( ins );

        // Remove all per-entry sections from the manifest
        manifest.getEntries().clear();

        // save the changes (which might be nothing)
        manifest.write( outs );
    }

    private void transferStream( ZipInputStream ins, ZipOutputStream outs, byte[] buffer )
            throws IOException {
        int bytesRead;
        // Stops when read returns -1 at the end of the current entry.
        while ( ( bytesRead = ins.read( buffer ) ) > 0 )
            outs.write( buffer, 0, bytesRead );
    }

    /**
     * Creates and returns a new entry that will be used as the destination of the given input
     * entry. Returns null if the destination can be dropped.
     */
    private ZipEntry createDestination( ZipEntry input ) {
        String name = input.getName().replace( '\\', '/' );

        // if we have the signature, drop it
        if ( name.startsWith( "META-INF/" ) && name.length() > 9 && //$NON-NLS-1$
                !name.equals( "META-INF/MANIFEST.MF" ) && //$NON-NLS-1$
                !name.equals( "META-INF/eclipse.inf" ) && //$NON-NLS-1$
                ( name.endsWith( ".SF" ) || //$NON-NLS-1$
                        name.endsWith( ".RSA" ) || //$NON-NLS-1$
                        name.endsWith( ".DSA" ) ) ) { //$NON-NLS-1$
            return null;
        }

        // Name, known CRC (-1 means unknown) and time are carried over; sizes and method are left
        // to the writer.
        ZipEntry result = new ZipEntry( input.getName() );
        if ( input.getCrc() != -1 )
            result.setCrc( input.getCrc() );
        result.setTime( input.getTime() );
        return result;
    }
}
