package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IAvailableMemoryContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the memory found on this machine and the memory the install needs in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class AvailableMemoryContextImpl extends TypedContext implements IAvailableMemoryContext {

	private static final String AVAILABLE_TOTAL = "available_total";
	private static final String REQUIRED_TOTAL = "required_total";
	private static final String AVAILABLE_SWAP = "available_swap";
	private static final String REQUIRED_SWAP = "required_swap";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public String getAvailableTotalMemory() {
		return (String) data.getData(AVAILABLE_TOTAL);
	}

	public void setAvailableTotalMemory(String value) {
		data.setData(AVAILABLE_TOTAL, value);
	}

	public String getRequiredTotalMemory() {
		return (String) data.getData(REQUIRED_TOTAL);
	}

	public void setRequiredTotalMemory(String value) {
		data.setData(REQUIRED_TOTAL, value);
	}

	public String getAvailableSwapMemory() {
		return (String) data.getData(AVAILABLE_SWAP);
	}

	public void setAvailableSwapMemory(String value) {
		data.setData(AVAILABLE_SWAP, value);
	}

	public String getRequiredSwapMemory() {
		return (String) data.getData(REQUIRED_SWAP);
	}

	public void setRequiredSwapMemory(String value) {
		data.setData(REQUIRED_SWAP, value);
	}
}
