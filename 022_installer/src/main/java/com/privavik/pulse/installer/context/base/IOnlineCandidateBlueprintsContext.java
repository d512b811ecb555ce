/*
 * Holds a set of candidate blueprint metas and, separately, the one that was selected; the
 * interface does not require the selection to be a member of the set.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;

public interface IOnlineCandidateBlueprintsContext extends ITypedContext {

	Set<IClientBlueprintMeta> getBlueprints();
	void setBlueprints(Set<IClientBlueprintMeta> knownBlueprints);

	IClientBlueprintMeta getSelectedBlueprint();
	void setSelectedBlueprint(IClientBlueprintMeta selectedBlueprint);

}
