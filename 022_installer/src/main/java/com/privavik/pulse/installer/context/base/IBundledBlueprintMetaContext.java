/*
 * Declares a typed context that holds one IClientBlueprintMeta, exposed through getBlueprintMeta
 * and replaced through setBlueprintMeta.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

public interface IBundledBlueprintMetaContext extends ITypedContext {
    public IClientBlueprintMeta getBlueprintMeta();
    public void setBlueprintMeta(IClientBlueprintMeta blueprintMeta);
}
