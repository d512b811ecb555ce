package com.privavik.pulse.installer.branch;

import com.privavik.pulse.installer.context.IScopedContextProvider;

/**
 * A branch with its own context provider.
 */
public interface IBranch {
	
	/**
	 * Each branch supplies its own scoped context provider through this method.
	 */
	IScopedContextProvider getContextProvider();
}
