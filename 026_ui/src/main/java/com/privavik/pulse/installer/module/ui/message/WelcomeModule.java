/*
 * Shows the welcome page in the GUI container and returns whatever result the container reports
 * for this module. The one exception is when the accept invite system property holds a non-blank
 * value and an "accept" redirect is configured: then the module returns a jump to that redirect
 * and shows nothing. Before waiting on the container, it may start the first common processor in
 * the background. A processor implementing IReentrantProcessor starts only when needsToRun() is
 * true; any other processor always starts.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IReentrantProcessor;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;
import java.util.logging.Level;

@ConfigurationConsumer(WelcomeKeys.class)
@ContextConsumer( { IConfigurationContext.class,
		IImagesContext.class, IShellBrandingContext.class } )
@ContainerConsumer(IGUIContainer.class)
@ModuleOn(optional="accept") //$NON-NLS-1$
public class WelcomeModule extends Module
{
	@Override
	public SequenceResult run( RunDirection direction )
	{
		// The accept check runs before any page is shown, so a matching redirect skips the welcome
		// page completely. Without a redirect, the module logs a warning and carries on as normal.
		if (hasAcceptArguments()) 
		{
			SequenceResult acceptResult = getAcceptResult();
			if (acceptResult != null)
				return acceptResult;
			else
				InstallLog.sequence( ).log(Level.WARNING, "Received Accept instructions but no accept sequence defined for pulse-welcome-module"); //$NON-NLS-1$
		}
		
		IGUIContainer container = getContextProvider().getContainer( IGUIContainer.class );

		// Both directions show a fresh WelcomePage. For any other direction value no page is shown
		// here, but the module still waits on the container below.
		switch(direction)
		{
			case BACKWARD:
				container.showPage( new WelcomePage() );
				break;
			case FORWARD:
				container.showPage( new WelcomePage() );
				break;
		}
		
		List<Processor> commonProcessors = getCommonProcessors();
		if( !(commonProcessors == null || commonProcessors.isEmpty( )) )
		{
			// Only the first processor in the list is considered; later entries are not started by
			// this module.
			Processor processor = commonProcessors.iterator( ).next( );
			if (processor instanceof IReentrantProcessor) 
			{
				if (((IReentrantProcessor)processor).needsToRun()) 
				{
					container.runInBackground( processor );
				}
			}
			else 
			{
				container.runInBackground( processor );
			}
		}
		
		return container.waitForModule( );
	}
	
	
	private boolean hasAcceptArguments() {
		// A blank value counts as absent: "  " trims to length 0, so the result is false.
		String value = System.getProperty( "com.privavik.pulse.client.accept.invite.id" ); //$NON-NLS-1$
		return value != null && value.trim().length() > 0;
	}

	// Scans the redirects in order and returns a jump for the first whose id is "accept", or null
	// when none matches.
	private SequenceResult getAcceptResult() {
		for (MOnRedirect onRedirect : getOnRedirects()) {
			if (onRedirect.getId().equals("accept")) //$NON-NLS-1$
				return SequenceResult.createJump(onRedirect);
		}
		return null;
	}
}
