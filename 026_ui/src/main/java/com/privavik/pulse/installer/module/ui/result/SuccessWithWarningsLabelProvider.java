/*
 * Supplies icons and text for a two-column table of status entries. Column 0 shows the error image
 * for ERROR severity and the warning image for everything else, including elements that are not
 * Status objects. Column 1 shows the status message, and all other cells get no image or empty
 * text.
 */
package com.privavik.pulse.installer.module.ui.result;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * <p>
 * Provides labels for success with warnings page
 * </p>
 */
public class SuccessWithWarningsLabelProvider implements ITableLabelProvider {

	private final Image error;
	private final Image warning;
	
	/**
	 * The warning image comes first in the argument order.
	 */
	public SuccessWithWarningsLabelProvider(Image warning, Image error) {
		super();
		
		this.error = error;
		this.warning = warning;
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
		// Returning false means property changes never cause a row to be relabelled.
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0) {
			return null;
		}
		
		Image use = warning;
		
		if (element instanceof Status) {
			Status stat = (Status) element;
			
			if (stat.getSeverity() == IStatus.ERROR) {
				use = error;
			}
		}
				
		return use;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 1 && element instanceof Status) {
			return ((Status) element).getMessage();
		}
		
		return "";
	}
}
