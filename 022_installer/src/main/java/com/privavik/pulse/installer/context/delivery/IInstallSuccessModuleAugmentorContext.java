package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * allows a package installer caller to augment the post install
 * processors, e.g. to prevent install processors from executing.
 *
 */
public interface IInstallSuccessModuleAugmentorContext extends ITypedContext {

	/**
	 * allows the caller to set the skip processors indicator
	 * @param skip - if true, processors shall be skipped.
	 */
	
	void setSkipProcessors(boolean skip);
	
	/**
	 * @return true if processors should be skipped
	 */
	boolean isSkipProcessors();
}
