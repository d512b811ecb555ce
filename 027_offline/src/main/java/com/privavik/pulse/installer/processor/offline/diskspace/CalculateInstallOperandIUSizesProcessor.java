/*
 * Supplies the base size-calculation processor with the operands from the profile install operands
 * context. It gives no error description of its own, so failures get the default one.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;

@ContextConsumer(IProfileInstallOperandsContext.class)
public class CalculateInstallOperandIUSizesProcessor extends
		AbstractCalculateOperandsIUSizesProcessor {

	@Override
	protected Operand[] getActionableOperands() {
		IProfileInstallOperandsContext context = getContextProvider().getContext(IProfileInstallOperandsContext.class);
		return context.getOperands();
	}

	/**
	 * Returning false means no description was set here, so error reporting falls back to the
	 * default text.
	 */
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// no option but to use the default
		return false;
	}

}
