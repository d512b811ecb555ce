// Stand-in for the Maynstall HTTP client library's RemoteCoreException (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

/**
 * A CoreException thrown on the server, handed on with its status: the exception element of
 * class org.eclipse.core.runtime.CoreException, with attributes plugin, severity and code.
 */
public class RemoteCoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    static final String CORE_EXCEPTION = "org.eclipse.core.runtime.CoreException";

    private final IStatus status;

    public RemoteCoreException(Element exception) {
        super(MaynstallActionException.messageOf(exception));
        status = new Status(intOf(exception, "severity", IStatus.ERROR), exception.getAttribute("plugin"),
                intOf(exception, "code", 0), getMessage(), null);
    }

    private static int intOf(Element element, String name, int defaultValue) {
        String value = element.getAttribute(name);
        return value.length() > 0 ? Integer.parseInt(value) : defaultValue;
    }

    public IStatus getStatus() {
        return status;
    }
}
