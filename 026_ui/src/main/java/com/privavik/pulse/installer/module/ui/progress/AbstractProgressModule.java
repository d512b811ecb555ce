/*
 * Base module for progress screens built from three text keys. A backward run returns a back
 * result at once and shows nothing, so a progress step is never replayed going back. A forward run
 * builds a page through createProgressPage, shows it, hands it this module and the common
 * processors to start, then returns the container's result. The page is kept in a field so
 * getRunningProcessor can report what is active.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

@ConfigurationConsumer(ShellCloseKeys.class)
@ContextConsumer( {
		IShellBrandingContext.class, IConfigurationContext.class } )
@ContainerConsumer(IGUIContainer.class)
public abstract class AbstractProgressModule
	extends Module
{
	protected TextKey titleMessageID;
	protected TextKey descriptionMessageID;
	protected TextKey subtitleMessageID;
	// Null until the first forward run; each forward run replaces it with a new page.
	private AbstractProgressPage page;

	protected AbstractProgressModule( TextKey titleMessageID,
									  TextKey subtitleMessageID,
									  TextKey descriptionMessageID )
	{
		this.titleMessageID = titleMessageID;
		this.subtitleMessageID = subtitleMessageID;
		this.descriptionMessageID = descriptionMessageID;
	}

	// Subclasses override this to supply a different page type; it is called once per forward run.
	protected AbstractProgressPage createProgressPage( )
	{
		return new GenericProgressPage( titleMessageID,
										subtitleMessageID,
										descriptionMessageID );
	}

	@Override
	public SequenceResult run( RunDirection direction )
	{
		IGUIContainer container = getContextProvider( ).getContainer( IGUIContainer.class );

		// Only BACKWARD is matched; every other direction falls through to showing the page and
		// starting the processors.
		switch( direction )
		{
			case BACKWARD:
				return SequenceResult.createBack( );
		}

		page = createProgressPage( );
		container.showPage( page );
		// The page is shown before its processors start. This module is passed as the IPausable
		// the page receives.
		page.startProcessors( this, getCommonProcessors( ) );
		
		return container.waitForModule( );
	}
	
	
	// Returns null before any forward run, since no page exists yet.
	public Processor getRunningProcessor() {
		if (page != null) {
			return page.getRunningProcessor();
		} else
			return null;
	}
}
