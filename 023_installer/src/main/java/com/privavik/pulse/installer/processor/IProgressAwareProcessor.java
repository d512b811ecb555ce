/*
 * Lets an implementer be handed the IProgressVisualization it reports progress through.
 */
package com.privavik.pulse.installer.processor;

public interface IProgressAwareProcessor {
	
	public void setProgressCallback(IProgressVisualization callback);
}
