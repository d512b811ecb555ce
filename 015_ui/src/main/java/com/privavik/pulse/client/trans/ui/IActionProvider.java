/*
 * Supplies the actions offered for a given element.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.action.Action;

public interface IActionProvider
{
    Action[] getActions(Object element);
}
