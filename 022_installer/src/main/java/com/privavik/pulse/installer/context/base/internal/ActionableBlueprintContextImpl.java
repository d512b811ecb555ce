package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the installed blueprint the installer acts on (upgrade, repair,
 * uninstall, launch) in this context's data; null until one is chosen.
 */
public class ActionableBlueprintContextImpl extends TypedContext implements IActionableBlueprintContext {

	private static final String BLUEPRINT = "actionable_blueprint";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public ClientBlueprint getActionableBlueprint() {
		return (ClientBlueprint) data.getData(BLUEPRINT);
	}

	public void setActionableBlueprint(ClientBlueprint actionableBlueprint) {
		data.setData(BLUEPRINT, actionableBlueprint);
	}
}
