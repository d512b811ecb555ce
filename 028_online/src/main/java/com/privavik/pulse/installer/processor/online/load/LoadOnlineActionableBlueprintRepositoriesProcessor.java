/*
 * Feeds the abstract repository loader the actionable blueprint held in the installer context, so
 * repositories are resolved from that blueprint's requirements and catalog.
 */
package com.privavik.pulse.installer.processor.online.load;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

@ContextConsumer(IActionableBlueprintContext.class)
public class LoadOnlineActionableBlueprintRepositoriesProcessor
		extends AbstractLoadOnlineRepositoriesProcessor {

	@Override
	protected IClientBlueprintMeta getBlueprintMeta() {
		return getContextProvider().getContext(IActionableBlueprintContext.class)
				.getActionableBlueprint();
	}

}
