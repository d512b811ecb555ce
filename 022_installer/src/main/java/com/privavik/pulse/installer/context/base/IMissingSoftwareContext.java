/*
 * Holds a list of p2 IRequirement entries reported as missing, together with the list of update
 * site URIs that were checked.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.net.URI;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IRequirement;

public interface IMissingSoftwareContext extends ITypedContext {

	List<IRequirement> getMissingRequirements();
	void setMissingRequirements(List<IRequirement> missingRequirements);
	
	List<URI> getCheckedUpdateSites();
	void setCheckedUpdateSites(List<URI> checkedUpdateSites);
	
}
