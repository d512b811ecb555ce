/*
 * Runs the base-directory step of the installer. It records an undo checkpoint the first time it
 * runs, then shows a fresh DirectorySelectionPage in the GUI container. It blocks until the
 * container finishes the module and returns that result as the sequence result.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * Collect the base directory for the install destination.
 */
@ConfigurationConsumer(DirectorySelectionKeys.class)
@ContextConsumer({ IBaseDirectoryContext.class, IConfigurationContext.class, IShellBrandingContext.class, IUndoInstallContext.class })
@ContainerConsumer(IGUIContainer.class)
@ContextProvider(IDirectorySelectionUndoCheckpointContext.class)
public class DirectorySelectionModule extends Module {

  @Override
  public SequenceResult run(RunDirection direction) {
    
    //set undo checkpoint once, before a directory is specified
    IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
    IDirectorySelectionUndoCheckpointContext checkpointContext = getContextProvider().getContext(IDirectorySelectionUndoCheckpointContext.class);
    // On later runs the stored checkpoint is already set, so the first one is kept and undo
    // returns to the state before any directory was chosen.
    if(checkpointContext.getCheckpoint() == null) {
      checkpointContext.setCheckpoint(undoContext.checkpoint());
    }
    
    IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
    
    // A new page is built on each run; it fills its suggestion from IBaseDirectoryContext, so a
    // value accepted earlier reappears.
    DirectorySelectionPage page = new DirectorySelectionPage();
    container.showPage(page);      
    
    // Blocks until the user leaves the page, and the container's result decides where the sequence
    // goes next.
    return container.waitForModule(); 
    
  }


}
