/*
 * Shows each element from a structured content provider as one TransLabel stacked in a
 * single-column grid inside a TransComposite, reusing existing labels on every refresh. A new
 * input triggers refresh at once, and the comparator and background contributor are read during
 * refresh. Selection is not supported: getSelection returns null and setSelection does nothing.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TransLabelsViewer extends ContentViewer {

	private TransComposite composite;
	private ViewerComparator viewerComparator;
	private final ITransBrandingProvider branding;
	private ITransBackgroundContributor backgroundContributor;

	public TransLabelsViewer(String id, ITransBrandingProvider branding,
			Composite parent) {
		this.branding = branding;
		composite = new TransComposite(id, branding, parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
	}

	public Control getControl() {
		return composite;
	}

	public ISelection getSelection() {
		return null;
	}

	/**
	 * Requires an IStructuredContentProvider and a LabelProvider, since both are cast without
	 * checks. Elements are sorted in place when a comparator is set, and label i shows element i.
	 * Redraw stays off while labels are created, removed and relaid, and finally turns it back on
	 * even on failure.
	 */
	public void refresh() {
		IContentProvider contentProvider = getContentProvider();
		Object[] elements = ((IStructuredContentProvider) contentProvider)
			.getElements(getInput());
		if (viewerComparator != null) {
			viewerComparator.sort(this, elements);
		}
		composite.setRedraw(false);
		try {
			List<TransLabel> labels = getTransLabels(elements.length);
			for (int i = 0; i < labels.size(); i++) {
				TransLabel label = labels.get(i);
				label.setText(((LabelProvider) getLabelProvider())
						.getText(elements[i]));
			}
			composite.layout();
		} finally {
			composite.setRedraw(true);
		}
	}

	/**
	 * Makes the child TransLabels number exactly desireCount: existing ones keep child order, new
	 * ones are appended with the current background contributor, and surplus ones are disposed
	 * from the end, so three labels and two elements dispose the third.
	 */
	private List<TransLabel> getTransLabels(int desireCount) {
		List<TransLabel> labels = new ArrayList<TransLabel>();
		Control children[] = composite.getChildren();
		for (Control child : children) {
			if (child instanceof TransLabel) {
				labels.add((TransLabel) child);
			}
		}
		while (labels.size() < desireCount) {
			TransLabel transLabel = new TransLabel(branding, composite);
			transLabel.setBackgroundContributor(backgroundContributor);
			labels.add(transLabel);
		}
		while (labels.size() > desireCount) {
			labels.remove(labels.size() - 1).dispose();
		}
		return labels;
	}

	public void setSelection(ISelection selection, boolean reveal) {
	}

	public void setComparator(ViewerComparator viewerComparator) {
		// Takes effect at the next refresh.
		this.viewerComparator = viewerComparator;
	}

	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	public void setBackgroundContributor(
			ITransBackgroundContributor backgroundContributor) {
		// The composite gets it at once; labels get it only when getTransLabels creates them
		// afterwards.
		this.backgroundContributor = backgroundContributor;
		this.composite.setBackgroundContributor(backgroundContributor);
	}

}
