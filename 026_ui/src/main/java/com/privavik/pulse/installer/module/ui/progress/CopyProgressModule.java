/*
 * Progress module for copying, annotated ModuleOn with required set to fatal-error. Its
 * constructor passes DESCRIPTION as the subtitle key and MESSAGE as the description key.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

@ConfigurationConsumer(CopyProgressKeys.class)
@ContainerConsumer(IGUIContainer.class)
@ModuleOn(required="fatal-error") //$NON-NLS-1$
public class CopyProgressModule
	extends AbstractProgressModule
{
	public CopyProgressModule( )
	{
		super( CopyProgressKeys.TITLE,
			   CopyProgressKeys.DESCRIPTION,
			   CopyProgressKeys.MESSAGE);
	}
}
