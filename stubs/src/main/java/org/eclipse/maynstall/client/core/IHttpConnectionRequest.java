// Stand-in for the Maynstall HTTP client library's connection contract (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The outgoing side of one HTTP exchange, as a request's toWire sees it.
 */
public interface IHttpConnectionRequest {

    void setReadTimeout(int timeout);

    /** A "Content-Length" value fixes the length of the body written to getOutputStream. */
    void setRequestProperty(String key, String value);

    OutputStream getOutputStream() throws IOException;

    /** True when the body may be handed over whole through setData. */
    boolean acceptsByteArray();

    void setData(byte[] data);
}
