/*
 * Builds a row of clickable crumb labels from a list of IBreadcrumb items and relays selection
 * events from those crumbs to registered listeners. setBreadcrumbs clears the old row, then
 * creates one TransBreadcrumb per item in the composite's crumbs area. A separator label goes
 * between neighbours, and only the item crumbs get the listener flag set to true. While a
 * selection event is being relayed, activeBreadcrumb points at the crumb that raised it, so
 * listeners can read it through getActiveBreadcrumb.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TransBreadcrumbGroup implements SelectionListener {

	public static final String BREADCRUMB_SEPARATOR = "-";

	protected ITransBrandingProvider branding;
	protected Cursor hoverCursor;
	protected TransBreadcrumb activeBreadcrumb;
	
	protected List<TransBreadcrumb> breadcrumbs = new ArrayList<TransBreadcrumb>();
	/**
	 * Wrapped so that single add and remove calls from other threads are each atomic.
	 */
	protected List<SelectionListener> listeners = Collections.synchronizedList( new ArrayList<SelectionListener>());
	
	protected TransBreadcrumbComposite breadcrumbComposite;

	public TransBreadcrumbGroup(ITransBrandingProvider branding, Composite parent) {
		this.branding = branding;
		// Display.getCurrent() only returns a display on a UI thread, so the group has to be
		// constructed on that thread.
		if (hoverCursor == null)
			hoverCursor = new Cursor( Display.getCurrent(), SWT.CURSOR_HAND);
		breadcrumbComposite = new TransBreadcrumbComposite( this, parent );
		GridData breadcrumbsData = new GridData( SWT.FILL, SWT.CENTER,
				true, false );
		// With horizontal grab and fill, the composite still stretches across the free width, but
		// it asks the layout for only 100 pixels as its preferred width.
		breadcrumbsData.widthHint = 100;
		breadcrumbComposite.setLayoutData( breadcrumbsData );
	}

	public ITransBrandingProvider getBranding() {
		return branding;
	}

	public void addSelectionListener(SelectionListener listener) {
    	listeners.add( listener );
	}

	public void removeSelectionListener(SelectionListener listener) {
		listeners.remove( listener );
	}

	public TransBreadcrumb getActiveBreadcrumb() {
		return activeBreadcrumb;
	}

	void addBreadcrumb(TransBreadcrumb breadcrumb) {
		this.breadcrumbs.add( breadcrumb );
	}

	public List<TransBreadcrumb> getBreadcrumbs() {
		return breadcrumbs;
	}

	public Cursor getHoverCursor() {
		return hoverCursor;
	}

	public TransBreadcrumbComposite getBreadcrumbComposite() {
		return breadcrumbComposite;
	}
	
	public void widgetDefaultSelected(SelectionEvent event) {
	    // The cast assumes that every event reaching the group comes from a TransBreadcrumb;
	    // resetting to null afterwards keeps getActiveBreadcrumb null outside a relay.
	    activeBreadcrumb = (TransBreadcrumb)event.widget;
	    for (SelectionListener listener : listeners) {
	    	listener.widgetDefaultSelected( event );
	    }
	    activeBreadcrumb = null;
	}

	public void widgetSelected(SelectionEvent event) {
	    activeBreadcrumb = (TransBreadcrumb)event.widget;
	    for (SelectionListener listener : listeners) {
	    	listener.widgetSelected( event );
	    }
	    activeBreadcrumb = null;
	}

	public void setBreadcrumbs(List<IBreadcrumb> breadcrumbs) {
		// Items A, B, C produce five labels in order: A, separator, B, separator, C. An empty list
		// just leaves the row cleared.
		clearBreadcrumbs();
		boolean first = true;
		for ( IBreadcrumb crumb : breadcrumbs)
		{
			if ( !first )
			{
				TransBreadcrumb separator = createBreadcrumb( null, false );
				separator.setText( BREADCRUMB_SEPARATOR );
			}
			
			// Item crumbs get "crumb." plus their label as the first constructor argument, while
			// separators get null there and false for the listener flag.
			TransBreadcrumb breadcrumb = createBreadcrumb( "crumb." + crumb.getBreadcrumbLabel(), true );
			breadcrumb.setText( crumb.getBreadcrumbLabel() );
			breadcrumb.setData( crumb.getBreadcrumbData() );
			first = false;
		}
	}

	private void clearBreadcrumbs() {
		breadcrumbs.clear();
		breadcrumbComposite.clearBreadcrumbs();
	}

	private TransBreadcrumb createBreadcrumb(String breadcrumbToResolve, boolean addSelectionListener) {
		return new TransBreadcrumb( breadcrumbToResolve, this, breadcrumbComposite.getCrumbsComposite(), addSelectionListener );
	}
}
