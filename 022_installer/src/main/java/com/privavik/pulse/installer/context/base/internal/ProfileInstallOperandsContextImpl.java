/*
 * Holds the operands of an install plan in the shared context data and, on each set, writes the
 * whole plan to the install log at INFO level as one message: a header line followed by one line
 * per operand.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.log.InstallLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * Implementation of {@link IProfileInstallOperandsContext}.
 */
public class ProfileInstallOperandsContextImpl extends TypedContext
		implements IProfileInstallOperandsContext {
	/** Key for accessing profile operands */
	private final static String OPERANDS = "operands";

	// inherit documentation
	public IStatus validate() {
		// Validation always succeeds and does not look at the stored plan.
		return Status.OK_STATUS;
	}

	// inherit documentation
	public void setOperands(Operand[] operands) {
		// The text is built in memory so the full plan reaches the log as a single entry.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("Install plan to be applied:");
		// A null array logs only the header line.
		if (operands != null)
			for (Operand operand : operands)
				pw.println(operand);
		InstallLog.install().log(Level.INFO, sw.toString());
		// The array is stored after logging.
		data.setData(OPERANDS, operands);
	}

	// inherit documentation
	public Operand[] getOperands() {
		// Cast of the value setOperands stored.
		return (Operand[]) data.getData(OPERANDS);
	}
}
