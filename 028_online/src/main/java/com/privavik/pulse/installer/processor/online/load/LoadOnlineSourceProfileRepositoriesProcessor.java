/*
 * Loads online repositories for the source profile: the inherited loading logic asks for blueprint
 * metadata, and this subclass takes it from the source profile blueprint context declared as
 * consumed above.
 */
package com.privavik.pulse.installer.processor.online.load;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

@ContextConsumer({ ISourceProfileBlueprintMetaContext.class })
public class LoadOnlineSourceProfileRepositoriesProcessor extends
		AbstractLoadOnlineRepositoriesProcessor {

	@Override
	protected IClientBlueprintMeta getBlueprintMeta() {
		return getContextProvider()
				.getContext(ISourceProfileBlueprintMetaContext.class)
				.getBlueprintMeta();
	}
}
