// Stand-in for the Maynstall HTTP client library's request contract (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * A request that a {@link MaynstallClient} posts to the server: the URL relative to the client's
 * server, the response class to build from the reply, and the body written by toWire.
 */
public interface IMaynstallRequest {

    String getRelativeURL();

    Class<?> getResponseClass();

    /** Called before the request is sent again after a connection error. */
    void setAttemptRetry(boolean retry);

    void toWire(IHttpConnectionRequest request) throws IOException;
}
