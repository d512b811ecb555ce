// Stand-in for the Maynstall HTTP client library's response contract (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reply built by the client: read from the HTTP connection, or from a stream holding a reply
 * saved earlier.
 */
public interface IMaynstallResponse {

    void fromWire(IHttpConnectionResponse response) throws IOException;

    void fromWire(InputStream in) throws IOException;

    InputStream getInputStream();

    boolean isError();
}
