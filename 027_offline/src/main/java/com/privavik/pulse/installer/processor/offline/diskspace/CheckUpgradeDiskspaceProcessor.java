/*
 * Checks disk space for an upgrade. It gives the base processor the operands from the profile
 * upgrade operands context and an extra amount: the padding, plus the JRE size when a JRE is
 * installed. Unlike the install check, it does not override the go-back step. On failure it sets
 * the update-specific error description from configuration.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;

@ContextConsumer ({ 
	IProfileUpgradeOperandsContext.class,
	IConfigurationContext.class
})
@ConfigurationConsumer(CheckUpdateDiskspaceKeys.class)
public class CheckUpgradeDiskspaceProcessor extends AbstractOperandsDiskspaceProcessor {

	@Override
	protected Operand[] getOperands() {
		IProfileUpgradeOperandsContext context = getContextProvider().getContext(IProfileUpgradeOperandsContext.class);
		return context.getOperands();
	}
	
	@Override
	protected long calculateExtraDiskspace(IProgressMonitor monitor)
			throws Exception {
		long result = calculatePadding();
		// The JRE size is added only when installsJRE reports true; otherwise the extra amount is
		// the padding alone, e.g. a padding of 50 gives 50.
		if (installsJRE()) {
			IInstallerDataSourceContext dataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
			result+=dataSourceContext.getJREDiskspace();
		}
		return result;
	}
	
	// Returning true marks the description as supplied, so no default text replaces it.
	protected boolean describeError(IStatus perform, IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext.get(CheckUpdateDiskspaceKeys.ERROR_DESCRIPTION));
		return true;
	}
	
}
