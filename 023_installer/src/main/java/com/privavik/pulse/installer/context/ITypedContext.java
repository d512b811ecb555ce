package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.exception.TypedContextInitException;

import org.eclipse.core.runtime.IStatus;

/**
 * Lifecycle: init runs on every context before validate is called on any of them.
 */
public interface ITypedContext {
	/**
	 * Extension point identifier for typed contexts, which contributing plugins must use
	 * unchanged.
	 */
	public static final String EXTENSION_POINT_ID = "com.privavik.pulse.installer.common.typedContext";

	/**
	 * Is called initially to initialize the context with the given context
	 * provider and the data object
	 */
	void init(IScopedContextProvider provider, IInstallerContextData data) throws TypedContextInitException;

	/**
	 * Called after the above method to set the validation status of the typed context.
	 * Only called when all the contexts have been initialized.
	 * 
	 * (Can use the other contexts, etc.)
	 */
	IStatus validate();
	
}
