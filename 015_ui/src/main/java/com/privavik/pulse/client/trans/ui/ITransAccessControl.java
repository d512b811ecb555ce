package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Decides what a user may see and use in a TransCanvas tree (set with
 * TransCanvas.setAccessControl), and wraps texts and listeners accordingly.
 */
public interface ITransAccessControl {

	boolean isVisible(Control control);

	boolean isEnabled(Control control);

	boolean isVisible(ITransAction action);

	boolean isEnabled(ITransAction action);

	boolean canDisplay(Object object);

	boolean canEdit(Object element);

	String wrapToolTipText(Widget control, String toolTipText);

	String wrapText(Widget control, String text);

	ISelectionChangedListener wrapSelectionListener(Control control, ISelectionChangedListener listener);

	IDoubleClickListener wrapDoubleClickListener(Control control, IDoubleClickListener listener);

	IOpenListener wrapOpenListener(Control control, IOpenListener listener);
}
