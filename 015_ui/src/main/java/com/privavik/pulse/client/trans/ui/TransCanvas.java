/*
 * Base canvas that gives each instance an automation ID, looks up an access-control object stored
 * under a shared data key on itself or the nearest ancestor, and lets an override colour take
 * precedence over the normal foreground. When no ID is passed in, the constructor derives one from
 * the first calling class outside this package. It then appends a counter that is unique among
 * live canvases, tracked in a static map that dispose cleans up. getAutomationID puts together the
 * full ID from an optional root prefix, the parent canvas's base ID and this canvas's own ID. The
 * access control found decides visibility, enabled state and tooltip text.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class TransCanvas extends Canvas {

	public static String ACCESS_CONTORL_DATA_KEY = "trans.access.control";
	/**
	 * Read once at class load: it is true when the property is unset or exactly "true", and any
	 * other value turns prefixes off.
	 */
	public static final boolean AUTOMATION_PREFIX = "true".equals(System.getProperty("sdc.automation.prefix", "true"));

	private String automationID;

	/**
	 * Shared by all canvases and guarded by synchronizing on the map itself; only generated IDs
	 * are put into it.
	 */
	private static final Map<String, TransCanvas> usedAutomationIDs = new HashMap<String, TransCanvas>();

    private Color overrideForeground = null;
    
	private final class TraverseListener implements Listener {

		public void handleEvent(Event event) {
			// For these six traversal kinds, doit is set so that SWT moves the focus; other kinds
			// keep the doit value SWT gave them.
			switch (event.detail) {
			case SWT.TRAVERSE_ESCAPE:
			case SWT.TRAVERSE_RETURN:
			case SWT.TRAVERSE_TAB_NEXT:
			case SWT.TRAVERSE_TAB_PREVIOUS:
			case SWT.TRAVERSE_PAGE_NEXT:
			case SWT.TRAVERSE_PAGE_PREVIOUS:
				event.doit = true;
				break;
			}
		}
	}

	public TransCanvas(String automationID, Composite parent, int style) {
		super(parent, style);
		
		// set the default font from the shell
        setFont(parent.getShell().getFont());

        // let the usual traversal keys move the focus
		if ((style & SWT.NO_FOCUS) == 0) {
			this.addListener(SWT.Traverse, new TraverseListener());
		}

		// set the automation id
		if (automationID == null) {
			String idToUse = "unknown";
			StackTraceElement[] stackTrace = Thread.currentThread()
					.getStackTrace();
			// Frames of this exact class, constructor frames and classes in this package are
			// skipped, and the first remaining class whose simple name does not start with "Trans"
			// is used. For example, a call from a.b.OrdersView.createPartControl gives
			// "OrdersView"; if nothing qualifies, "unknown" is used.
			for (int i = 1; i < stackTrace.length; i++) {
				String name = stackTrace[i].getClassName();
				if (name.equals(getClass().getName()))
					continue;
				if (stackTrace[i].getMethodName().equals("<init>"))
					continue;
				if (name.startsWith("com.privavik.pulse.client.trans.ui"))
					continue;
				int p = name.lastIndexOf('.');
				String simpleName;
				if (p >= 0)
					simpleName = name.substring(p + 1);
				else
					simpleName = name;
				if (!simpleName.startsWith("Trans")) {
					idToUse = simpleName;
					break;
				}
			}
			// The example above becomes "ordersview_transcanvas_", using the runtime subclass's
			// simple name when this is a subclass.
			idToUse = idToUse.toLowerCase() + "_"
					+ getClass().getSimpleName().toLowerCase() + "_";
			idToUse = idToUse.replace('$', '_');
			synchronized (usedAutomationIDs) {
				// Counts up from 1 and takes the first candidate that is free or held by a
				// disposed canvas, so the first such canvas gets "ordersview_transcanvas_1".
				for (int i = 1;; i++) {
					String candidate = idToUse + i;
					TransCanvas existing = usedAutomationIDs.get(candidate);
					if (existing == null || existing.isDisposed()) {
						usedAutomationIDs.put(candidate, this);
						idToUse = candidate;
						break;
					}
				}
			}
			this.automationID = idToUse;
		} else {
			this.automationID = automationID;
		}
	}

	/**
	 * Applies the access control found from the composite to this canvas
	 * @param composite
	 */
	protected void applyAccessControl( Composite composite ) 
	{
		ITransAccessControl accessControl = findAccessControl( composite );
		applyAccessControl( accessControl, this );
	}	

	/**
	 * Apply access control to a single child
	 * @param child
	 */
	public void applyAccessControlToChild( Control child )
	{		
		ITransAccessControl accessControl = findAccessControl();
		if (accessControl == null)
		    return;
		
		Control[] children = this.getChildren();
		if (children == null || children.length == 0)
		    return;
		
		// Only a direct child of this canvas is updated; any other control is ignored.
		found: for( Control curChild : children )
		{			
			if( curChild == child )
			{
				child.setVisible( accessControl.isVisible( child ) );
				child.setEnabled( accessControl.isEnabled( child ) );
				break found;
			}
		}
	}
	
	/**
	 * Applies the access control to the given control
	 * @param control
	 */
	protected void applyAccessControl( ITransAccessControl accessControl, Control control ) 
	{
		if ( accessControl != null )
		{
			control.setVisible( accessControl.isVisible( control ) );
			control.setEnabled( accessControl.isEnabled( control ) );
		}
	}	

	public void setAccessControl(ITransAccessControl accessControl) {
		// Stored as widget data so that lookups from this canvas and its descendants find it.
		setData(ACCESS_CONTORL_DATA_KEY, accessControl);
	}
	
	public ITransAccessControl findAccessControl()
	{
		ITransAccessControl accessControl = (ITransAccessControl) getData(ACCESS_CONTORL_DATA_KEY);
		if ( accessControl != null )
			return accessControl;
		
		// Falls back to walking up the parent chain, and returns null when no ancestor stores one.
		return findAccessControl( this.getParent() );
	}
	
	protected ITransAccessControl findAccessControl( Composite composite )
	{
		while( composite != null )
		{			
			ITransAccessControl accessControl = (ITransAccessControl) composite.getData(TransCanvas.ACCESS_CONTORL_DATA_KEY);
			if ( accessControl != null )
				return accessControl;
			composite = composite.getParent();
		}
		
		return null;
	}

	public void setToolTipText( final String value )
	{
		// The wrapping is applied when the tooltip is set, so access control attached later does
		// not rewrap existing text.
		ITransAccessControl accessControl = findAccessControl();
		if (accessControl == null)
			super.setToolTipText( value );
		else
			super.setToolTipText(accessControl.wrapToolTipText( this, value ));
	}
	
	public void dispose() {
		super.dispose();
		synchronized (usedAutomationIDs) {
			// Removing the key frees the counter, so the next canvas with the same base can reuse
			// it.
			usedAutomationIDs.remove(automationID);
		}
	}

	public String getBaseAutomationID() {
		return automationID;
	}
	
	public String getAutomationID() {
		
		String prefix = "";
		
		if ( AUTOMATION_PREFIX )
		{
			Control ctrl = getParent();
			while ( ctrl != null )
			{
				// The prefix comes from the nearest ancestor whose default data, not keyed data,
				// is an AutomationRoot.
				if ( ctrl.getData() instanceof AutomationRoot )
				{
					prefix = ( (AutomationRoot) ctrl.getData() ).getRoot() + ".";
					break;
				}
				ctrl = ctrl.getParent();
			}
		}
		
		Composite parent = getParent();
		// Only the direct parent's base ID is joined in; for example, root "main", parent
		// "ordersview_transcanvas_1" and own ID "x" give "main.ordersview_transcanvas_1.x".
		if (parent instanceof TransCanvas) {
			return prefix + ((TransCanvas) parent).getBaseAutomationID()
					+ "." + automationID;
		} else {
			return prefix + automationID;
		}
	}

    /**
     * @return the overrideForeground if set, otherwise the foreground
     */
    public Color getForeground() {
        // The override wins for as long as it is non-null.
        if ( getOverrideForeground() != null )
            return getOverrideForeground();
        
        return super.getForeground();
    }

    /**
     * @param foreground the foreground to set
     */
    public void setForeground(Color foreground) {
        // Setting an explicit foreground clears the override so that the new colour takes effect.
        setOverrideForeground( null );
        super.setForeground(foreground);
    }

    /**
     * @return the overrideForeground
     */
    public Color getOverrideForeground() {
        return overrideForeground;
    }

    /**
     * @param overrideForeground the overrideForeground to set
     */
    public void setOverrideForeground(Color overrideForeground) {
        this.overrideForeground = overrideForeground;
    }
}
