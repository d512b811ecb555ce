package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.machine.ISequenceMachine;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * Base provider narrowed to one scope: it adds lookup of typed contexts, annotations and key
 * scopes, and can branch into a new container.
 */
public interface IScopedContextProvider extends IBaseContextProvider {

	/**
	 * Returns the context scopes of the context. return null if no specific
	 * scopes are available (only the base scope is used)
	 */
	String[] getKeyScopes();

	/**
	 * Returns the context requested if in scope, or <code>null</code>
	 */
	<E extends ITypedContext> E getContext(Class<E> type);

	/**
	 * Returns the annotations present for the given type if in scope.
	 */
	<E extends Annotation> Set<E> getAnnotationsOnScope(Class<E> annotation);

	/**
	 * The container to build this context provider inside has been branched with
	 * a branch sequence, a sequence machine is created from the sequence, and a
	 * branches provider is created from the new scope
	 */
	IBaseContextProvider branchContext(
			IBranch newBranch,
			IContainer newContainer, ISequenceMachine sequenceMachine);
}
