/*
 * Adapts a delivery web service request to the Maynstall HTTP client by giving it the action path,
 * the absolute URI, the response class and the encoded body. toWire picks the body form: a binary
 * request becomes a zip archive whose first entry holds the marshalled request XML, followed by
 * one entry per named stream, built in full before sending so Content-Length is known. Other
 * requests send the XML alone, gzipped when larger than 4096 bytes.
 * MaynstallDeliveryWebServiceResponse parses the reply.
 */
package com.privavik.pulse.client.delivery.ws.internal;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.LazyFileBackedBitBucket;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequestWithURI;
import org.eclipse.maynstall.client.core.MaynstallClient;

public class MaynstallDeliveryWebServiceRequest<E extends IDeliveryWebServiceResponse> implements IMaynstallRequestWithURI {

    /**
     * 1048576 bytes, used as the copy buffer unless the system property below gives a positive
     * value.
     */
    private final static int NETWORK_WRITE_BUFFER_SIZE_DEFAULT = 1024 * 1024;

    private final static String NETWORK_WRITE_BUFFER_SIZE_PROPERTY = "com.privavik.secure.network.write.buffer.size"; //$NON-NLS-1$

    private DeliveryWebServiceRequest<E> request;

    public MaynstallDeliveryWebServiceRequest(DeliveryWebServiceRequest<E> request) {
        this.request = request;
    }

    public WSPath getAction() {
        return request.getWSRelativePath();
    }

    public String getRelativeURL() {
        return request.getWSRelativePath().getFullURL();
    }

    public Class<?> getResponseClass() {
        // The Maynstall client uses this class to read the reply.
        return MaynstallDeliveryWebServiceResponse.class;
    }

    public void toWire( IHttpConnectionRequest request ) throws IOException {
        // A timeout of zero or less leaves the connection's own read timeout in place.
        if( this.request.getTimeout() > 0 ) {
            request.setReadTimeout( this.request.getTimeout() );
        }
        if( this.request instanceof IBinaryWebServiceRequest ) {
            zipContent( request );
        } else {
            onlyXml( request );
        }
    }

    private void zipContent( IHttpConnectionRequest request ) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Marshalling runs first, so a serialization failure throws before any zip data is built.
        marshallRequest( baos );
        request.setRequestProperty( "Content-Type", "application/zip" ); //$NON-NLS-1$ //$NON-NLS-2$

        // The full archive is staged here before sending, since its length must be known for the
        // header.
        LazyFileBackedBitBucket zipData = new LazyFileBackedBitBucket();

        ZipOutputStream zos = new ZipOutputStream( zipData );
        zos.putNextEntry( new ZipEntry( "__requestData" ) ); //$NON-NLS-1$
        zos.write( baos.toByteArray() );
        zos.closeEntry();

        byte[] buffer = new byte[getNetworkWriteBufferSize()];

        IBinaryStreamProvider streamProvider = ((IBinaryWebServiceRequest) this.request).getStreamProvider();
        Set<String> streamNames = streamProvider.getStreamNames();

        try {
            for( String streamName : streamNames ) {
                zos.putNextEntry( new ZipEntry( streamName ) );
                InputStream in = streamProvider.getStreamByName( streamName );
                try {
                    int read;
                    // read returns -1 only at end of stream; a zero-length read just loops again.
                    while( (read = in.read( buffer )) >= 0 ) {
                        zos.write( buffer, 0, read );
                    }
                    zos.closeEntry();
                } finally {
                    // Each source stream is closed even when copying it fails.
                    in.close();
                }
            }
        } catch( IOException e ) {
            // Closing the zip also closes the bucket beneath it; closing its stream deletes its file.
            try {
                zos.close();
                zipData.getInputStream().close();
            } catch( IOException closeFailure ) {
                // The original failure is the one reported.
            }
            throw e;
        }

        // Closing writes the zip's trailing directory, so the length below is read only after it.
        zos.close();

        request.setRequestProperty( "Content-Length", String.valueOf( zipData.getLength() ) ); //$NON-NLS-1$
        
        InputStream zipDataIn = zipData.getInputStream();
        try {
            OutputStream out = request.getOutputStream();
            int read;
            while( (read = zipDataIn.read( buffer )) >= 0 ) {
                out.write( buffer, 0, read );
            }
            out.flush();
        } finally {
            zipDataIn.close();
        }
    }

    /**
     * Examples: unset gives 1048576; "65536" gives 65536; "0" logs a warning and gives 1048576;
     * "abc" logs a warning and keeps 1048576 because the parse threw before assigning.
     */
    protected int getNetworkWriteBufferSize() {
        int bufSize = NETWORK_WRITE_BUFFER_SIZE_DEFAULT;

        String userChoice = System.getProperty( NETWORK_WRITE_BUFFER_SIZE_PROPERTY );
        if( userChoice == null ) {
            return bufSize;
        }
        
        try {
            bufSize = Integer.parseInt( userChoice );
            if( bufSize <= 0 ) {
                DeliveryLog.io().log( Level.WARNING,
                        "Specified value [" + bufSize + "] for " + NETWORK_WRITE_BUFFER_SIZE_PROPERTY + " was 0 or less, using default value [" + NETWORK_WRITE_BUFFER_SIZE_DEFAULT + "]", new IllegalArgumentException() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                bufSize = NETWORK_WRITE_BUFFER_SIZE_DEFAULT;
            }
        } catch( NumberFormatException e ) {
            DeliveryLog.io().log( Level.WARNING, "Specified value [" + userChoice + "] for " + NETWORK_WRITE_BUFFER_SIZE_PROPERTY + " could not be interpretted as a number", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
        return bufSize;
    }

    private void onlyXml( IHttpConnectionRequest request ) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        marshallRequest( baos );
        
        byte[] sendData = baos.toByteArray();
        
        request.setRequestProperty( "Content-Type", "text/xml" );
        
        // A 5000-byte body is gzipped and flagged by the header; a body of 4096 bytes or less goes
        // unchanged.
        if( sendData.length > 4096 ) {
            request.setRequestProperty( "GZIP-Compressed", "true" );

            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream( compressed );
            gzipOut.write( sendData );
            gzipOut.close();

            sendData = compressed.toByteArray();
        }

        // Connections that take a byte array receive it directly; others get an explicit
        // Content-Length and the bytes written to their stream.
        if( request.acceptsByteArray() ) {
            request.setData( sendData );
        } else {
            request.setRequestProperty( "Content-Length", String.valueOf( sendData.length ) ); //$NON-NLS-1$
            
            OutputStream out = request.getOutputStream();
            out.write( sendData );
            out.flush();
        }
    }

    /**
     * Serialization errors are wrapped in an IOException with the cause kept, so toWire callers
     * handle only IOException. Closing the writer flushes its encoded bytes into baos.
     */
    private void marshallRequest( ByteArrayOutputStream baos ) throws UnsupportedEncodingException, IOException {
        OutputStreamWriter outputWriter = new OutputStreamWriter( baos, "UTF-8" ); //$NON-NLS-1$
        try {
            DeliveryMarshaller.getInstance().marshalToUTF8Writer( this.request, outputWriter );
        } catch( DeliverySerializationException e ) {
            IOException ioexc = new IOException( "Marshalling exception sending " + this.request.getClass().getSimpleName() ); //$NON-NLS-1$
            ioexc.initCause( e );
            throw ioexc;
        }
        outputWriter.close();
    }

    public String toString() {
        return request.toString();
    }

    /**
     * The retry hint is ignored.
     */
    public void setAttemptRetry( boolean attemptAnotherServer ) {
    }

    /**
     * The URI provider comes first from the client's DeliveryWebServiceClient data, then from the
     * default provider; with neither, null is returned.
     */
    public String getAbsoluteURI( MaynstallClient client ) {
        WSPath wsPath = this.request.getWSRelativePath();

        IDeliveryURIProvider uriProvider = null;
        if( client.getData() != null && client.getData() instanceof DeliveryWebServiceClient ) {
            uriProvider = ((DeliveryWebServiceClient) client.getData()).getURIProvider();
        }
        if( uriProvider == null ) {
            uriProvider = DeliveryWebServiceClient.getDefaultURIProvider();
        }

        if( uriProvider != null ) {
            return uriProvider.getURLTo( wsPath.getType(), wsPath.getPath() );
        }

        return null;
    }

}
