// Stand-in for the Maynstall control server (see ControlServer): an action's failure.
package org.eclipse.maynstall.server;

/**
 * A failure sent back as {@code <exception class="..." message="..."/>}: the class names the
 * server-side exception the client reports.
 */
public class ActionFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final String exceptionClass;

	public ActionFault(String exceptionClass, String message) {
		super(message);
		this.exceptionClass = exceptionClass;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}
}
