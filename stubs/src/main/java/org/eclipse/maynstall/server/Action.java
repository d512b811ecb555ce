// Stand-in for the Maynstall control server (see ControlServer): one named action.
package org.eclipse.maynstall.server;

/**
 * Answers one action: reads the call's request and user, writes its response (or binary data),
 * or throws an ActionFault that goes back as the reply's exception.
 */
public interface Action {

	void run(ActionCall call) throws Exception;
}
