/*
 * Declares a typed context that holds one ClientBlueprint, read through getActionableBlueprint and
 * replaced through setActionableBlueprint.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface IActionableBlueprintContext extends ITypedContext {
    public ClientBlueprint getActionableBlueprint();
    public void setActionableBlueprint(ClientBlueprint actionableBlueprint);
}
