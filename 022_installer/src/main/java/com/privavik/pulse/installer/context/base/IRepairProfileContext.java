/*
 * Holds what a profile repair works on: the p2 IProfile, its ClientBlueprint and a credentials
 * string, plus a flag for whether the user and blueprint IDs are preserved.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.equinox.p2.engine.IProfile;

public interface IRepairProfileContext extends ITypedContext {
	public void setProfile(IProfile profile);
	public IProfile getProfile();
	public void setBlueprint(ClientBlueprint blueprint);
	public ClientBlueprint getBlueprint();
	public String getCredentials();
	public void setCredentials(String credentials);
	
	public void setPreserveUserAndBlueprintID(boolean preserveUserAndBlueprintID);
	public boolean shouldPreserveUserAndBlueprintID();
}
