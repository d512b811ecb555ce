// Stand-in for the Maynstall HTTP client library's request contract (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

/**
 * A request that may name its own absolute URI; null falls back to the client's server and the
 * relative URL.
 */
public interface IMaynstallRequestWithURI extends IMaynstallRequest {

    String getAbsoluteURI(MaynstallClient client);
}
