/*
 * Shows an error page in the GUI container and hands back the result the container reports for it.
 * Subclasses only decide which page to build and which keys it reads.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;

@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, IUnexpectedErrorContext.class })
@ConfigurationConsumer( { GenericErrorKeys.class, ChoicePageKeys.class, ShellCloseKeys.class } )
public abstract class AbstractErrorModule extends Module {
	
	// The run direction is ignored, so the same page appears whether the sequence reaches this
	// module moving forward or back.
	@Override
	public SequenceResult run( RunDirection direction ) {
		IGUIContainer container = 
			getContextProvider( ).getContainer( IGUIContainer.class );
		// A new page is built on every run, so a subclass can choose its wording from context
		// state at that moment.
		container.showPage( createErrorPage( ) );
		// The container's result for the page becomes this module's own sequence result.
		return container.waitForModule( );
	}
	
	protected abstract GenericErrorPage createErrorPage( );
}
