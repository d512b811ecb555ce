/*
 * Runs the parent's p2 engine install step with operands taken from the profile-upgrade context
 * and the blueprint taken from the actionable-blueprint context. Errors the parent does not
 * describe get a configured fallback text.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * These annotations declare the three contexts fetched below and the key set that supplies the
 * fallback error text.
 */
@ContextConsumer({ IProfileUpgradeOperandsContext.class,
		IActionableBlueprintContext.class, IConfigurationContext.class })
@ConfigurationConsumer(UpdateProfileKeys.class)
public class UpgradeProfileProcessor extends
		AbstractP2EngineInstallProcessor {

	@Override
	protected Operand[] getOperands() {
		IProfileUpgradeOperandsContext upgradeContext = getContextProvider()
				.getContext(IProfileUpgradeOperandsContext.class);
		return upgradeContext.getOperands();
	}

	@Override
	protected ClientBlueprint getClientBlueprint(IClientBlueprintMeta meta) {
		// The meta argument is ignored, so the same actionable blueprint is returned for any meta.
		return getContextProvider().getContext(
				IActionableBlueprintContext.class).getActionableBlueprint();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext) {
		// A description supplied by the parent takes precedence; otherwise the configured upgrade
		// error text is set. Either way the error is reported as described.
		if (super.describeError(status, unexpectedErrorContext)) {
			return true;
		}
		
		unexpectedErrorContext.setSimpleErrorDescription(getContextProvider()
				.getContext(IConfigurationContext.class).get(UpdateProfileKeys.ERROR_DESCRIPTION));
		return true;
	}
}
