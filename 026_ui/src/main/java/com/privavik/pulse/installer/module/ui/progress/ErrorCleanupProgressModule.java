/*
 * Cleanup module that shows an undo progress page built from the error cleanup keys.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.SequenceResult;

@ConfigurationConsumer(ErrorCleanupKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class ErrorCleanupProgressModule
	extends AbstractUndoProgressModule
{
	public ErrorCleanupProgressModule( )
	{
		super( ErrorCleanupKeys.TITLE,
			   ErrorCleanupKeys.DESCRIPTION,
			   ErrorCleanupKeys.MESSAGE);
	}
	
	/**
	 * Whatever the inherited run returns, including a back result on a backward run, is dropped,
	 * so this module always yields next.
	 */
	@Override
	public SequenceResult run(RunDirection direction) {
		// ignore failures
		super.run(direction);
		// and ignore fatal errors too
		return SequenceResult.createNext();
	}
}
