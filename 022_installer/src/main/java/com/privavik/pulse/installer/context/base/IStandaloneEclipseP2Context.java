package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Base metadata to interact with a p2 profile
 */
public interface IStandaloneEclipseP2Context extends ITypedContext {

	/**
	 * Returns the resolved or existing Eclipse profile.
	 * 
	 * @return profile
	 */
	public IProfile getProfile();

	/**
	 * Sets the resolved or existing Eclipse profile.
	 * 
	 * @param profile
	 */
	public void setProfile(IProfile profile);
	
	/**
	 * Holds the Eclipse version of the standalone install.
	 */
	public Version getEclipseVersion();
	public void setEclipseVersion(Version eclipseVersion);
	/**
	 * Holds the p2 provisioning plan for the standalone profile.
	 */
	public IProvisioningPlan getPlan();
	public void setPlan(IProvisioningPlan plan);

	/**
	 * Holds the Eclipse target model and its blueprint alongside the profile and plan.
	 */
	public MEclipseTarget getEclipseTarget();
	public void setEclipseTarget(MEclipseTarget eclipseTarget);
	
	public ClientBlueprint getBlueprint();
	public void setBlueprint(ClientBlueprint blueprint);

}
