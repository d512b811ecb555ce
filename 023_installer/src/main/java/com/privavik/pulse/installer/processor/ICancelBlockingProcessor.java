/*
 * Lets a caller register an IBlockedCallback and poll the current cancel-blocked state.
 */
package com.privavik.pulse.installer.processor;

public interface ICancelBlockingProcessor {

	public void setBlockedCallback(IBlockedCallback callback);

	public boolean isCancelBlocked();

}
