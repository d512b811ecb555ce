package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.machine.ISequenceMachine;

import java.io.PrintStream;

/**
 * This class contains methods to access contexts, sequence machines and scopes.
 *
 */
public interface IBaseContextProvider {

	/**
	 * @return a sequence machine instance (if available) or null
	 */
	ISequenceMachine getSequenceMachine();

	/**
	 * returns a container for a given IContainer adapter type if in scope or
	 * <code>null</code> if not found.
	 */
	<E extends IContainer> E getContainer(Class<E> type);

	/**
	 * Linked a container with the provider. The option can only be called once
	 * in the sequence machine initialization phase
	 * 
	 * @param container
	 *            the container to link
	 */
	void setContainer(IContainer container);

	/**
	 * New context provider produced from this context provider, with another
	 * scope
	 */
	IScopedContextProvider scopedContext(IContextScope scope,
			String[] keyScopes);

	/**
	 * Same as above, for a scope with no key scopes
	 */
	default IScopedContextProvider scopedContext(IContextScope scope) {
		return scopedContext(scope, new String[0]);
	}

	/**
	 * Dumps the data to the given stream. Nice for debugging.
	 */
	void logDataTo(PrintStream out);
}
