package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MInstallerInstance;

/**
 * The instance context is responsible for connecting the container to the
 * installer instance data.
 * 
 * 
 */
@ContextMeta(alwaysAvailable = true)
public interface IInstallerInstanceContext extends ITypedContext {

	/**
	 * Model of the installer instance; the interface is marked alwaysAvailable through
	 * ContextMeta.
	 */
	MInstallerInstance getInstallerInstance();
}
