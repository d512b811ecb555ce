/*
 * Feeds the shared update-latest-offline-properties processing with the operands of a profile
 * upgrade.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;

import org.eclipse.equinox.internal.p2.engine.Operand;

@ContextConsumer(IProfileUpgradeOperandsContext.class)
public class UpdateLatestOfflinePropertiesForUpgradeProcessor extends AbstractUpdateLatestOfflinePropertiesProcessor {
	@Override
	protected Operand[] getOperands() {
		// The operands come from the upgrade-operands context rather than the install one.
		IProfileUpgradeOperandsContext upgradeOperandsContext = getContextProvider().getContext(IProfileUpgradeOperandsContext.class);
		return upgradeOperandsContext.getOperands();
	}
}
