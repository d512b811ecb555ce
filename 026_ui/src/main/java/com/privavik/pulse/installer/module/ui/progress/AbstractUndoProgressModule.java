/*
 * Progress module whose only change from its parent is the page it shows: an UndoProgressPage
 * instead of the generic one. Run flow, including the immediate back result on a backward run, is
 * inherited unchanged. The three keys are passed up in the order title, subtitle, description.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

/**
 * This progress module is for un-install actions and thus can be cancelled
 * without asking.
 * 
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
public class AbstractUndoProgressModule
	extends AbstractProgressModule
{
	public AbstractUndoProgressModule( TextKey titleMessageID,
	                                   TextKey subtitleMessageID,
	                                   TextKey descriptionMessageID )
	{
		super( titleMessageID, subtitleMessageID, descriptionMessageID );
	}

	/**
	 * Builds the undo page from the same three keys the generic page would use.
	 */
	@Override
	protected AbstractProgressPage createProgressPage( )
	{
		return new UndoProgressPage( titleMessageID,
		                             subtitleMessageID,
		                             descriptionMessageID );
	}
}
