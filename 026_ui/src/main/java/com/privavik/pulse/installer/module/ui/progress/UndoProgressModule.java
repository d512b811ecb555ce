/*
 * Runs the undo progress step, reading IUndoInstallContext and closing without cancel. Before the
 * inherited run, it may skip the whole step when undo is impossible.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * CodeAnalyzerIgnore
 *
 */
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( UndoProgressKeys.class )
@CloseWithoutCancel
@ContextConsumer( { IUndoInstallContext.class } )
public class UndoProgressModule extends AbstractUndoProgressModule {

  public UndoProgressModule() {
    super( UndoProgressKeys.TITLE, UndoProgressKeys.DESCRIPTION,
           UndoProgressKeys.MESSAGE );
  }

  @Override
  public SequenceResult run( final Module.RunDirection direction ) {
    // The undo check happens only when exactly one common processor is registered; with zero or
    // several, run always falls through to the superclass.
    if( getCommonProcessors().size() == 1 ) {
      final IUndoInstallContext context = getContextProvider().getContext( IUndoInstallContext.class );
      // When the context cannot undo, the step returns next at once and the superclass run is
      // never called.
      if( !context.canUndo() ) {
        return SequenceResult.createNext();
      }
    }
    return super.run( direction );
  }
}
