/*
 * Rewrites a jar archive that is first buffered to a temporary file, dropping signature files
 * under META-INF, clearing the per-entry sections of the manifest, setting its Bundle-Version, and
 * removing top-level extension elements from plugin.xml whose point is a configured ID.
 * createIncomingStream must run first, because it creates the incoming file that performProcessing
 * reads. performProcessing builds a second temporary file through process, processJar and the
 * per-entry process overload, then copies that file to the destination. The result file is deleted
 * in performProcessing and the incoming file in cleanupTempFiles.
 */
package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse2.common.util.NoCloseInputStream;
import com.privavik.pulse2.common.util.NoCloseOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.processing.AbstractBufferingStep;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.p2.metadata.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Repackaging operation that removes all digital signing related entries from
 * the incoming jar archive prior to passing the result to the
 * destination output stream.
 */
@SuppressWarnings( { "restriction" })
public class RemoveSigningAndStripContribsStep extends AbstractBufferingStep {

    // Extension point IDs whose extension elements are removed from plugin.xml; being a set, an ID
    // repeated in the constructor array counts once, and matching is by exact string.
    private Set<String>       extensionIDs;
    /** The file to which the archive contents are written */
    private File              incoming;
    // Written as the Bundle-Version main attribute of the copied META-INF/MANIFEST.MF.
    private Version           newVersion;

    public RemoveSigningAndStripContribsStep( Version newVersion, String[] ids ) {
        this.newVersion = newVersion;
        extensionIDs = new HashSet<String>( Arrays.asList( ids ) );
    }

    protected OutputStream createIncomingStream() throws IOException {
        // The field holds the latest file created here, which process reads and cleanupTempFiles
        // deletes.
        incoming = File.createTempFile( "p2.optimizers.incoming", ".jar" ); //$NON-NLS-1$//$NON-NLS-2$
        return new BufferedOutputStream( new FileOutputStream( incoming ) );
    }

    protected void cleanupTempFiles() {
        super.cleanupTempFiles();
        // Null when createIncomingStream never ran, in which case there is nothing to delete.
        if ( incoming != null )
            incoming.delete();
    }

    protected void performProcessing() throws IOException {
        File file = null;
        try {
            file = process();
            // A zero-length result is reported as an error status and nothing is copied to the
            // destination.
            if ( file.length() > 0L ) {
                // The temporary file's stream is closed after copying (true), but the destination
                // is left open (false) for the base step to manage.
                FileUtils.copyStream( new BufferedInputStream( new FileInputStream( file ) ),
                                      true,
                                      getDestination(),
                                      false );
            } else {
                setStatus( new Status( IStatus.ERROR,
                                       "com.privavik.pulse.installer.software.pack.build", "Empty intermediate file: " + file ) );
            }
        } finally {
            // Runs on success, on error status and on exception; file stays null only if process
            // threw, and process has then already deleted its own partial output.
            if ( file != null ) {
                file.delete();
            }
        }
    }

    private File process() throws IOException {
        File result = File.createTempFile( "p2.optimizers.result", ".jar" ); //$NON-NLS-1$//$NON-NLS-2$
        // One 64 KiB buffer (65536 bytes) is reused for every copied entry instead of being
        // allocated per entry.
        byte[] buffer = new byte[65536];
        BufferedInputStream input = new BufferedInputStream( new FileInputStream( this.incoming ) );
        BufferedOutputStream output = new BufferedOutputStream( new FileOutputStream( result ) );
        boolean success = false;
        try {
            // closeWhenDone is true, so processJar closes both file streams itself.
            processJar( input, output, buffer, true );
            success = true;
        } catch ( IOException e ) {
            e.printStackTrace();
            throw e;
        } finally {
            // Only a failed, partial output is deleted here; on success the caller receives the
            // file and deletes it.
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
                // Entries are read in order; each is mapped by createDestination and either
                // dropped (null) or copied by the process overload, which consumes that entry's
                // data from zipIn.
                while ( ( inputEntry = zipIn.getNextEntry() ) != null ) {
                    ZipEntry outputEntry = createDestination( inputEntry );
                    if ( outputEntry != null ) {
                        process( zipIn, inputEntry, zipOut, outputEntry, buffer );
                    }
                }
            } finally {
                // Closing the zip writer finishes the archive, and because the output is not
                // wrapped when closeWhenDone is true, it also closes the file stream.
                zipOut.close();
            }
        } finally {
            if ( closeWhenDone )
                zipIn.close();
        }
    }

    private OutputStream wrapIfNoClose( OutputStream output,
                                        boolean doClosing ) {
        // When closing is wanted the stream is returned unchanged; otherwise the wrapper turns
        // close into a flush, so the caller's stream stays open after the zip writer is closed.
        if ( doClosing )
            return output;
        return new FilterOutputStream( output ) {
            /* (non-Javadoc)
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
             * Overridden for performance.  Writing the entire buffer is faster than
             * writing byte-by-byte.
             * see FilterOutputStream#write(byte[], int, int)
             */
            public void write( byte[] buffer,
                               int off,
                               int len ) throws IOException {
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
            // A second entry with the same name makes putNextEntry fail; that case is recognised
            // by the exception text, logged, and the entry is skipped, and its unread data is
            // passed over by the next getNextEntry. Any other failure propagates.
            outs.putNextEntry( outEntry );
        } catch ( IOException x ) {
            if ( x.getMessage() != null && x.getMessage().toLowerCase().indexOf( "duplicate entry" ) >= 0 ) { //$NON-NLS-1$
                // detected duplicate entry: skip
                Logger.getLogger( RemoveSigningAndStripContribsStep.class.getName() ).log( Level.WARNING,
                                                                                           "Skipping duplicate entry [" + outEntry.getName() + "] in Jar during removal of signing", //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           x );
                return;
            }
            throw x;
        }
        // Directory entries carry no data, so they are written empty and closed straight away.
        if ( inEntry.isDirectory() ) {
            outs.closeEntry();
            return;
        }

        // Backslashes are normalised, so "META-INF\MANIFEST.MF" is treated like
        // "META-INF/MANIFEST.MF"; only a plugin.xml at the archive root matches, so
        // "lib/plugin.xml" is copied unchanged.
        String name = outEntry.getName().replace( '\\', '/' );
        if ( name.equals( "META-INF/MANIFEST.MF" ) ) { //$NON-NLS-1$
            stripManifest( ins, outs );
        } else if ( name.equals( "plugin.xml" ) ) {
            stripPluginXML( ins, outs );
        } else {
            transferStream( ins, outs, buffer );
        }
        outs.closeEntry();
    }

    private void stripPluginXML( InputStream ins, OutputStream outs ) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs from the archive content
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            factory.setExpandEntityReferences( false );
            // Parses the remaining bytes of the current entry into a DOM document.
            doc = factory
                    .newDocumentBuilder()
                    .parse( new NoCloseInputStream( ins ) );
        } catch ( SAXException e ) {
            // Parser and configuration failures become IOException with the original as cause,
            // which keeps the method's throws clause.
            IOException iox = new IOException( "Unable to process plugin.xml" );
            iox.initCause( e );
            throw iox;
        } catch ( ParserConfigurationException e ) {
            IOException iox = new IOException( "Unable to process plugin.xml" );
            iox.initCause( e );
            throw iox;
        }

        // Only direct children of the root element are checked, so extension elements nested
        // deeper are never removed.
        NodeList children = doc.getDocumentElement().getChildNodes();
        List<Element> toRemove = new ArrayList<Element>();
        // Matches are collected first because getChildNodes returns a live list; removing during
        // this loop would shift the indexes and skip the next sibling.
        for ( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if ( child instanceof Element ) {
                Element element = (Element) child;
                if ( element.getTagName().equals( "extension" ) ) {
                    String point = element.getAttribute( "point" );
                    // Example: with IDs {"x.views"}, an extension with point "x.views" is removed,
                    // while one with point "x.editors" is kept.
                    if ( extensionIDs.contains( point ) ) {
                        toRemove.add( element );
                    }
                }
            }
        }

        // remove elements that need to be stripped
        for ( Element e : toRemove ) {
            doc.getDocumentElement().removeChild( e );
        }

        // save the resulting document
        DOMSource source = new DOMSource( doc );
        // A transformer created without a stylesheet copies the edited DOM as is into the current
        // zip entry.
        StreamResult result = new StreamResult( new NoCloseOutputStream( outs ) );
        try {
            Transformer xformer = TransformerFactory.newInstance().newTransformer();

            // Any Throwable from the transformer, including runtime errors, is rethrown as
            // IOException.
            xformer.transform( source, result );
        } catch ( Throwable e ) {
            IOException iox = new IOException( "Unable to serialize plugin.xml" );
            iox.initCause( e );
            throw iox;
        }
    }

    public void stripManifest( InputStream ins, OutputStream outs ) throws IOException {
        // Reads to the end of the current entry, since ZipInputStream reports end of stream at
        // each entry boundary.
        Manifest manifest = new Manifest( ins );

        // Remove all per-entry sections from the manifest
        manifest.getEntries().clear();
        // Replaces or adds the attribute; a manifest with Bundle-Version 1.0.0 and a newVersion of
        // 1.0.1 is written with 1.0.1.
        manifest.getMainAttributes().putValue( "Bundle-Version", newVersion.toString() );

        // save the changes
        manifest.write( outs );
    }

    private void transferStream( ZipInputStream ins, ZipOutputStream outs, byte[] buffer ) throws IOException {
        int bytesRead;
        // read returns -1 at the end of the current entry, which ends the loop; with a non-empty
        // buffer it does not return 0.
        while ( ( bytesRead = ins.read( buffer ) ) > 0 )
            outs.write( buffer, 0, bytesRead );
    }

    /**
     * Creates and returns a new entry that will be used as the destination of the given
     * input entry.  Returns null if the destination can be dropped.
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

        // Only the name, the CRC when known (-1 means unknown) and the time are copied; size and
        // compression method stay unset, so the writer's defaults apply to the rewritten data.
        ZipEntry result = new ZipEntry( input.getName() );
        if ( input.getCrc() != -1 )
            result.setCrc( input.getCrc() );
        result.setTime( input.getTime() );
        return result;
    }
}
