// Stand-in for the Maynstall HTTP client library's MaynstallActionException (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * The server answered an action with an exception element:
 * {@code <exception class="server side class" message="text"/>} (the message may also be the
 * element's text).
 */
public class MaynstallActionException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String serverSideExceptionClassName;

    public MaynstallActionException(Element exception) {
        super(messageOf(exception));
        serverSideExceptionClassName = exception.getAttribute("class");
    }

    static String messageOf(Element exception) {
        String message = exception.getAttribute("message");
        return message.length() > 0 ? message : exception.getTextContent().trim();
    }

    public String getServerSideExceptionClassName() {
        return serverSideExceptionClassName;
    }
}
