/*
 * Reads the HTTP reply for a delivery request: it rejects any status other than 200, records
 * Content-Length and the sdc-response flag, and unwraps gzip when the GZIP-Compressed header says
 * so. The stream it exposes releases the connection when closed, so callers must close it.
 */
package com.privavik.pulse.client.delivery.ws.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallResponse;

public class MaynstallDeliveryWebServiceResponse implements IMaynstallResponse {

    private InputStream in;
    /**
     * Stays -1 when the server sends no Content-Length.
     */
    private long length = -1;
    private boolean sdcResponse;
    
    public void fromWire(final IHttpConnectionResponse response) throws IOException {
        sdcResponse = "true".equals(response.getHeaderField("sdc-response"));

        if(response.getResponseCode() != 200) {
            response.cleanup();
            throw new IOException("Error from HTTP server [" + response.getResponseCode() + " - "+response.getResponseMessage()+"]");
        }

        String lengthStr = response.getHeaderField("Content-Length");
        if(lengthStr != null) {
            length = Integer.parseInt(lengthStr);
        }

        InputStream in = response.getInputStream();
        if("true".equals(response.getHeaderField("GZIP-Compressed"))) {
            // Creating the gzip stream reads its header from the connection, so a failure here
            // also cleans up the connection.
            try {
                in = new GZIPInputStream(in);
            } catch (IOException e) {
                response.cleanup();
                throw e;
            }
        }
        // Closing the wrapper closes the data stream and then releases the connection through
        // cleanup.
        this.in = new FilterInputStream(in) {
            public void close() throws IOException {
                super.close();
                response.cleanup();
            }
        };
    }

    public InputStream getInputStream() {
        return in;
    }

    public long getLength() {
        return length;
    }
    
    public boolean isError() {
        return false;
    }

    /**
     * Takes a raw stream as is: no gzip handling or connection cleanup, and length is left
     * unchanged.
     */
    public void fromWire( InputStream in ) {
        this.in = in;
    }

    public boolean isStandardSDCResponse() {
        return sdcResponse;
    }

}
