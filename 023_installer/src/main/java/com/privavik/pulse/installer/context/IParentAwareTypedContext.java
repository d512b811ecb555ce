package com.privavik.pulse.installer.context;

/**
 * This typed context is made aware of the parent context provider and wraps it
 * 
 * 
 */
public interface IParentAwareTypedContext extends ITypedContext {
	/**
	 * The typed context is given the parent provider as an argument, and he will
	 * need to wrap it with his own scope
	 */
	<E extends ITypedContext> E wrapWithParentContext(
			IScopedContextProvider parentProvider);
}
