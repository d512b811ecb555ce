// Stand-in for the Maynstall model library's PersistException (org.eclipse.maynstall.model.core.exceptions),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.model.core.exceptions;

/**
 * The server refused to store the changes of a model context.
 */
public class PersistException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistException(String message, Throwable cause) {
        super(message, cause);
    }
}
