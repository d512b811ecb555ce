/*
 * Holds the IClientBlueprintMeta for an invitation through a single getter and setter, with no
 * other behaviour declared.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

public interface IInvitationBlueprintContext extends ITypedContext {
	public IClientBlueprintMeta getBlueprint();
	public void setBlueprint(IClientBlueprintMeta ps);
}
