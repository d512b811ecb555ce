/*
 * Carries a set of ClientBlueprint objects that is passed in and returned whole, since the
 * interface has no method to add or remove a single entry.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public interface IInstalledBlueprintsContext extends ITypedContext {

	Set<ClientBlueprint> getInstalledBlueprints();

	void setInstalledBlueprints(Set<ClientBlueprint> installedBlueprints);

}
