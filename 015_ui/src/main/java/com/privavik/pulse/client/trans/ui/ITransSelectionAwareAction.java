/*
 * Combines ITransAutomationID with a JFace selection-change listener and adds no methods of its
 * own.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ISelectionChangedListener;

public interface ITransSelectionAwareAction 
  extends ITransAutomationID, ISelectionChangedListener {

}
