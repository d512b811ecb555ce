/*
 * Single query an implementer answers to report whether it still needs to run.
 */
package com.privavik.pulse.installer.processor;

public interface IReentrantProcessor {
	
	public boolean needsToRun();

}
