/*
 * Selection-aware action that can also recompute its enablement from a given structured selection.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface ITransUpdatingSelectionAwareAction
  extends ITransSelectionAwareAction {
  
  void updateEnablement( IStructuredSelection updatedSelection );

}
