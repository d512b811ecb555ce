/*
 * An ITransAccessControl that shows and enables every control and action, allows every object to
 * be displayed and edited, and hands back tooltip and label text and all selection, double-click
 * and open listeners unchanged.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class EnabledAccessControl implements ITransAccessControl {

    public boolean isVisible( Control control ) {
        return true;
    }
    
    public boolean isEnabled( Control control ) {
        return true;
    }
    
    public boolean isVisible( ITransAction action ) {
        return true;
    }
    
    public boolean isEnabled( ITransAction action ) {
        return true;
    }
    
    public boolean canDisplay( Object object ) {
        return true;
    }

    public String wrapToolTipText( Widget control, String tt ) {
        return tt;
    }
    
    public String wrapText( Widget control, String tt ) {
        return tt;
    }
    
    public ISelectionChangedListener wrapSelectionListener( Control control, 
                                                            ISelectionChangedListener listener ) {
        return listener;
    }
    
    public IDoubleClickListener wrapDoubleClickListener( Control control, 
                                                         IDoubleClickListener listener ) {
        return listener;
    }
    
    public IOpenListener wrapOpenListener( Control control, 
                                           IOpenListener listener ) {
        return listener;
    }

    /**
     * Edit permission follows canDisplay, so a subclass that narrows display also narrows editing.
     */
    public boolean canEdit( Object element ) {
        return canDisplay( element );
    }
}
