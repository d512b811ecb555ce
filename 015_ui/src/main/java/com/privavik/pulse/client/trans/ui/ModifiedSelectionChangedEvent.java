/*
 * Extends the JFace selection-change event with two boolean flags, control and selected-again.
 * Both start false and change only through their setters after construction, because the
 * constructor just forwards the provider and selection to the superclass.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class ModifiedSelectionChangedEvent extends SelectionChangedEvent {

  private static final long serialVersionUID = -8827170864719976116L;
  
  private boolean control, again;

  public ModifiedSelectionChangedEvent( ISelectionProvider provider,
                                        ISelection selection )
  {
    super( provider, selection );
  }

  public boolean isControl() {
    return control;
  }

  public void setControl( boolean control ) {
    this.control = control;
  }

  public void setSelectedAgain( boolean again ) {
    this.again = again;
    
  }
  
  public boolean isSelectedAgain() {
    return again;
  }
}
