/*
 * Runs the step where the user picks an existing Eclipse installation. It first rolls back to any
 * undo checkpoint left by an earlier visit, then records a fresh checkpoint in the shared
 * directory-selection checkpoint context. It then shows the directory page and blocks until the
 * GUI container ends the step. The direction argument is not consulted.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Module for asking the user to choose a directory of an existing Eclipse installation.
 */
@ConfigurationConsumer( { DirectorySelectionKeys.class, ChooseExistingEclipseDirectoryKeys.class } )
@ContextConsumer( { IConfigurationContext.class, IShellBrandingContext.class, IUndoInstallContext.class } )
@ContextProvider( { IStandaloneEclipseDirectoryContext.class, IDirectorySelectionUndoCheckpointContext.class } )
@ContainerConsumer( IGUIContainer.class )
public class ChooseExistingEclipseDirectoryModule extends Module {

	/**
     * Constructor.
     */
	public ChooseExistingEclipseDirectoryModule() {
		// no implementation
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.privavik.pulse.installer.module.Module#run(RunDirection)
	 */
	public SequenceResult run(RunDirection direction) {		
        IUndoInstallContext installContext = getContextProvider().getContext(IUndoInstallContext.class); 
	    IDirectorySelectionUndoCheckpointContext chkpointContext = getContextProvider().getContext(IDirectorySelectionUndoCheckpointContext.class);
	    IUndoInstallContext.UndoCheckpoint checkpoint = chkpointContext.getCheckpoint();
	    // A non-null checkpoint means this module ran before, so undoing to it discards every
	    // install action performed since then; a no-op progress monitor is passed because nothing
	    // here displays progress.
	    if ( checkpoint != null ) {
	        // we've been here before but are changing our mind...
	        installContext.undoTo(checkpoint, new NullProgressMonitor());
	    }
	    // A new checkpoint is taken and stored on every run, even right after undoing, so the next
	    // visit rolls back to exactly this point.
	    checkpoint = installContext.checkpoint();
	    chkpointContext.setCheckpoint(checkpoint);
		IGUIContainer guiContainer = getContextProvider().getContainer(
				IGUIContainer.class );
		guiContainer.showPage( new ChooseExistingEclipseDirectoryPage() );

		// The step's result is whatever the page's outcome yields through the container; run
		// blocks here until the page finishes.
		return guiContainer.waitForModule();
	}
}
