/*
 * Feeds the shared update-latest-offline-properties processing with the operands of a profile
 * install.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;

import org.eclipse.equinox.internal.p2.engine.Operand;

@ContextConsumer(IProfileInstallOperandsContext.class)
public class UpdateLatestOfflinePropertiesForInstallProcessor extends AbstractUpdateLatestOfflinePropertiesProcessor {
	@Override
	protected Operand[] getOperands() {
		// The operands come from the install-operands context rather than the upgrade one.
		IProfileInstallOperandsContext installOperandsContext = getContextProvider().getContext(IProfileInstallOperandsContext.class);
		return installOperandsContext.getOperands();
	}
}
