/*
 * Shows a set of licenses as a list beside a read-only, wrapping Text holding the selected
 * license's text, in a three-column grid split one to two. The constructor numbers each license
 * under a "License n" key in a map. A ListViewer uses that map both as input, with the values as
 * elements, and for labels, by looking up the key of each value. A selection listener copies the
 * chosen License's text into the Text.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.installer.license.License;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * This widget is a list for viewing and selecting sub licenses,
 * and a Text tool to view the respective content of the selected sublicenses.
 *
 */
public class MultiLicenseComposite extends Composite
{
	public MultiLicenseComposite(Composite parent, Set<License> input )
	{
		super(parent, SWT.TRANSPARENT);
		this.setLayout(new GridLayout(3, true));
		
		// Keys run from "License 1" to "License n" in the iteration order of input; for example
		// three licenses give "License 1" to "License 3". The counter makes every key unique, so
		// no license is overwritten, but the list shows the values in the HashMap's own order.
		final Map<String, License> tempMap = new HashMap<String, License>( );
		int c = 0;
		for ( License license : input )
		{
			c++;
			tempMap.put( "License " + c, license );
		}
		
		// The list takes one of the three columns and grabs extra space both ways.
		List list = new List( this, SWT.BORDER | SWT.V_SCROLL );
		GridData data = new GridData( SWT.FILL, SWT.TOP, true, true );
		data.horizontalSpan = 1;
		list.setLayoutData( data );
		list.setVisible(true);
		list.setBackground( new Color( this.getDisplay(), 255, 255, 255 ) );
		final ListViewer viewer = new ListViewer( list );
		viewer.setContentProvider( new LicenseListContentProvider( ) );
		viewer.setLabelProvider( new LicenseListLabelProvider( tempMap ) );
		viewer.setInput( tempMap );
		viewer.getList( ).setVisible( true );
		
		// The Text spans the other two columns and grows only horizontally.
		final Text text = new Text( this , SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL );
		data = new GridData( SWT.FILL, SWT.TOP, true, false );
		data.horizontalSpan = 2;
		text.setLayoutData( data );
		// Initial text appears only when there are at least two licenses. Three licenses show
		// License 1's text at once; a single license leaves the Text empty until it is selected in
		// the list. The null check covers a null license stored under "License 1".
		if (input.size( ) > 1 && tempMap.get( "License 1" ) != null)
		{
			text.setText( tempMap.get( "License 1" ).getText( ) );
		} 
		else {
			text.setText( "" );
		}
		viewer.addSelectionChangedListener( new ISelectionChangedListener( ) {

			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				// An empty selection yields a null first element, which fails the instanceof test
				// and leaves the text unchanged.
				Object element = ((IStructuredSelection ) event.getSelection( )).getFirstElement( );
				if (element instanceof License) {
					text.setText( ((License) element).getText( ) );
				}
			}
		} );
	}
	
	/**
	 * Returns the map's values, so the viewer's elements are the License objects, not their keys;
	 * any non-Map input gives null.
	 */
	private static class LicenseListContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose( ) {  }

		@Override
		public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {  }

		@Override
		public Object[] getElements( Object inputElement ) 
		{
			if (inputElement instanceof Map<?, ?>) {
				return ((Map<?, ?>) inputElement).values( ).toArray( );
			}
			return null;
		}

	}
	
	/**
	 * Holds the same map instance that was set as viewer input, so labels and elements come from
	 * one source.
	 */
	private static class LicenseListLabelProvider implements ILabelProvider {

		private final Map<String, License> input;

		public LicenseListLabelProvider( Map<String, License> licensesMap ) {
			input = licensesMap;
		}
		
		/**
		 * Dummy method. Images dont get drawn for the labels.
		 */
		@Override
		public Image getImage(Object element) 
		{
			return null;
		}

		/**
		 * This method checks in the map if the entry matches the license (element). 
		 *  If a entry is found the respective label is returned.
		 */
		@Override
		public String getText(Object element) 
		{
			Iterator<String> iterator = input.keySet( ).iterator( );
			while (iterator.hasNext( ))
			{
				String key = iterator.next( );
				// Each label is a linear scan of the keys comparing values with equals. When no
				// value matches, the literal "License {0}" is returned as is.
				if (input.get(key).equals( element )) {
					return key;
				}
			}
			return "License {0}";
		}

		/**
		 * Listeners are not supported; the call is ignored.
		 */
		@Override
		public void addListener(ILabelProviderListener listener) {	}

		/**
		 * Dummy method.
		 */
		@Override
		public void dispose( ) {	}

		/**
		 * Dummy method, there are no label properties. 
		 */
		@Override
		public boolean isLabelProperty(Object element, String property) 
		{
			return false;
		}

		/**
		 * Like for addListener(ILabelProviderListener listener).
		 */
		@Override
		public void removeListener(ILabelProviderListener listener) { }
		
	}
}
