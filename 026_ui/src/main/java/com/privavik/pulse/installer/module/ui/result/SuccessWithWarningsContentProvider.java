package com.privavik.pulse.installer.module.ui.result;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * <p>
 * Provides the rows of the success with warnings page: one per warning status of the list that is
 * the viewer's input.
 * </p>
 */
public class SuccessWithWarningsContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		return ((List<?>) inputElement).toArray();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
