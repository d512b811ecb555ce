/*
 * Progress module for the applicability check, with no ModuleOn annotation. Its constructor passes
 * DESCRIPTION as the subtitle key and MESSAGE as the description key.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

@ConfigurationConsumer(EclipseApplicabilityProgressKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class EclipseApplicabilityProgressModule
	extends AbstractProgressModule
{
	public EclipseApplicabilityProgressModule( )
	{
		super( EclipseApplicabilityProgressKeys.TITLE,
		       EclipseApplicabilityProgressKeys.DESCRIPTION,
		       EclipseApplicabilityProgressKeys.MESSAGE);
	}
}
