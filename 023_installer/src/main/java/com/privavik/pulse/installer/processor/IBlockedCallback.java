/*
 * Receives a boolean update of the block-cancel state from an ICancelBlockingProcessor.
 */
package com.privavik.pulse.installer.processor;

public interface IBlockedCallback {

	public void updateBlockCancel(boolean blockCancel);

}
