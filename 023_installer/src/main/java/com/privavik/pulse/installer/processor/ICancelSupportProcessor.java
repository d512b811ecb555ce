/*
 * Declares one no-argument hook, cancelAll, for cancelling all of an implementer's work.
 */
package com.privavik.pulse.installer.processor;

public interface ICancelSupportProcessor {
	
	public void cancelAll();

}
