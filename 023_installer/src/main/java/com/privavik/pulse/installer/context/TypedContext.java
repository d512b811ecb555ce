package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.exception.TypedContextInitException;

/**
 * The following is an implementation of a typed context that keeps the context
 * provider and data to itself.
 * 
 * It is recommended that each typed (implementation) extends this class
 * 
 * 
 */
public abstract class TypedContext implements ITypedContext {

	/**
	 * The context provider for the current container
	 */
	protected IScopedContextProvider contextProvider;

	/**
	 * The context data object
	 */
	protected IInstallerContextData data;

	/**
	 * Stores the provider and data for subclasses; an override that skips super.init leaves both
	 * fields null.
	 */
	@Override
	public void init(IScopedContextProvider provider, IInstallerContextData data)
			throws TypedContextInitException {
		this.contextProvider = provider;
		this.data = data;
	}
}
