// Stand-in for the Maynstall HTTP client library's HttpErrorResponse (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * The server answered with an HTTP error code.
 */
public class HttpErrorResponse extends IOException {

    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public HttpErrorResponse(int responseCode, String responseMessage) {
        super("Error from HTTP server [" + responseCode + " - " + responseMessage + "]");
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
