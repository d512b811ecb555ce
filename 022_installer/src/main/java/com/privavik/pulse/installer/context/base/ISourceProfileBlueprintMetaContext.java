package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

public interface ISourceProfileBlueprintMetaContext extends ITypedContext {
	public static enum BlueprintSource {
		SERVER,//meta read from server and blueprint downloaded from server
		CLIENT,//meta read from local config and blueprint loaded from config
		INSTALLER//blueprint and meta read from installer payload as fallback
	}

	public IClientBlueprintMeta getBlueprintMeta();
	public BlueprintSource getBlueprintSource();
	/**
	 * The meta and its source are set in one call so they stay paired.
	 */
	public void setBlueprintMeta(IClientBlueprintMeta meta, BlueprintSource blueprintSource);
}
