// Stand-in for the Maynstall HTTP client library's connection contract (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * The incoming side of one HTTP exchange, as a response's fromWire sees it.
 */
public interface IHttpConnectionResponse {

    String getHeaderField(String name);

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    /** The body; for an error code, the error body (possibly empty). */
    InputStream getInputStream() throws IOException;

    /** Releases the connection. */
    void cleanup();
}
