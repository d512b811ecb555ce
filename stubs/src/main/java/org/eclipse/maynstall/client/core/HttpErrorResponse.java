// Stand-in for the Maynstall HTTP client library's HttpErrorResponse (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

/**
 * The server answered with an HTTP error code that the response could not be read from; the
 * message holds the code, the reason and the server's error text.
 */
public class HttpErrorResponse extends Exception {

    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public HttpErrorResponse(int responseCode, String message, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
