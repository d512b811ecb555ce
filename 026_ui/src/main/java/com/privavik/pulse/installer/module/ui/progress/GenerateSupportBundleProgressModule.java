/*
 * Progress module that shows a NoCancelProgressPage built from the support bundle keys, with
 * DESCRIPTION as the subtitle key and MESSAGE as the description key. Everything else, including
 * the backward short-cut, comes from the parent run.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

/**
 * This progress module generates a support bundle and can be closed
 * without asking.
 * 
 */
@CloseWithoutCancel
@ConfigurationConsumer(GenerateSupportBundleKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class GenerateSupportBundleProgressModule
	extends AbstractProgressModule
{
	public GenerateSupportBundleProgressModule( )
	{
		super( GenerateSupportBundleKeys.TITLE,
	               GenerateSupportBundleKeys.DESCRIPTION,
	               GenerateSupportBundleKeys.MESSAGE );
	}

	/**
	 * Only the page type changes; the same three keys reach the page in the order title, subtitle,
	 * description.
	 */
	@Override
	protected AbstractProgressPage createProgressPage( )
	{
		return new NoCancelProgressPage( titleMessageID,
		                                 subtitleMessageID,
		                                 descriptionMessageID );
	}
}
