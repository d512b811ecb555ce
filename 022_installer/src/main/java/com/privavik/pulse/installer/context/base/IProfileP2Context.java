package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;

/**
 * Base metadata to interact with a p2 profile
 */
public interface IProfileP2Context extends ITypedContext {

	/**
	 * Returns the resolved or existing Eclipse profile.
	 * 
	 * @return profile
	 */
	IProfile getProfile();

	/**
	 * Sets the resolved or existing Eclipse profile.
	 * 
	 * @param profile
	 */
	void setProfile(IProfile profile);

	/**
	 * Some profiles may define an alternate executable. If not set, default application launcher executable should be used.
	 * 
	 * @return null if profile did not set it
	 */
	String getAlternateExecutable();

	/**
	 * Set in profile descriptor which alternate executable should be used to launch it.
	 * 
	 * @param alternateExecutable
	 */
	void setAlternateExecutable(String alternateExecutable);
	
	/**
	 * Returns the provisioning context for P2.
	 * 
	 * @return provisioning context
	 */
	ProvisioningContext getProvisioningContext();

	/**
	 * Set the provisioning context for P2.
	 * 
	 * @param provisioningContext
	 */
	void setProvisioningContext(ProvisioningContext provisioningContext);
	
	/**
	 * Returns the loaded blueprint if the profile was already installed and is
	 * pulse managed.
	 * 
	 * @return the existing blueprint or <code>null</code>
	 */
	IModifiableClientBlueprintMeta getBlueprintForProfile();

	/**
	 * Sets the loaded blueprint if the profile was already installed and is
	 * pulse managed.
	 * 
	 * @param blueprint
	 *            the existing blueprint
	 */
	void setBlueprintForProfile(IModifiableClientBlueprintMeta blueprint);	
}
