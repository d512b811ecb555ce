// Stand-in for the Maynstall HTTP client library's MaynstallBinaryResponse (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A binary reply to an action, read as a stream; closing the stream releases the connection. A
 * text/xml reply carries an exception and is thrown as MaynstallActionException.
 */
public class MaynstallBinaryResponse implements IMaynstallResponse {

    private InputStream in;

    public void fromWire(final IHttpConnectionResponse response) throws IOException {
        if (response.getResponseCode() != 200) {
            String message = response.getResponseMessage();
            response.cleanup();
            throw new IOException("Error from HTTP server [" + response.getResponseCode() + " - " + message + "]");
        }
        String contentType = response.getHeaderField("Content-Type");
        if (contentType != null && contentType.startsWith("text/xml")) {
            MaynstallActionResponse error = new MaynstallActionResponse();
            error.fromWire(response);
            throw new IOException("Binary data expected but the server sent XML");
        }
        in = new FilterInputStream(response.getInputStream()) {
            public void close() throws IOException {
                super.close();
                response.cleanup();
            }
        };
    }

    public void fromWire(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }

    public boolean isError() {
        return false;
    }
}
