/*
 * Stores and returns the p2 operands for a profile download under a single key in the shared
 * context data; validate reports success without inspecting them.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * Implementation of {@link IProfileDownloadOperandsContext}.
 */
public class ProfileDownloadOperandsContextImpl extends TypedContext
		implements IProfileDownloadOperandsContext {
	/** Key for accessing profile operands */
	private final static String OPERANDS = "operands";

	// inherit documentation
	public IStatus validate() {
		// Always OK, even when no operands were set.
		return Status.OK_STATUS;
	}

	// inherit documentation
	public void setOperands(Operand[] operands) {
		// A later call overwrites the earlier array.
		data.setData(OPERANDS, operands);
	}

	// inherit documentation
	public Operand[] getOperands() {
		// Casts whatever setOperands stored under the operands key.
		return (Operand[]) data.getData(OPERANDS);
	}
}
