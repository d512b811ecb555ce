package com.privavik.pulse.client.trans.ui;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Checkbox table viewer that keeps exactly one element checked.
 */
public class TransRadioTableViewer extends TransCheckboxTableViewer {

	public TransRadioTableViewer(String title, ITransBrandingProvider branding,
			ITransTableRenderer renderer, Composite parent) {
		this(title, branding, renderer, parent, 0);
	}

	public TransRadioTableViewer(String title, ITransBrandingProvider branding,
			ITransTableRenderer renderer, Composite parent, int style) {
		super(title, branding, renderer, parent,
				style | SWT.RADIO);
		addCheckStateListener(new RadioButtonCheckStateListener());
	}

	/**
	 * Runnable used to update the table item check state asynchronously, after
	 * the check state listener that scheduled it has finished.
	 */

	private final class ToggleCheckStateRunnable implements Runnable {

		private final Set<Object> toToggle;
		private final ICheckable checkable;
		private final boolean checked;

		private ToggleCheckStateRunnable(ICheckable checkable,
				Set<Object> toToggle, boolean checked) {
			this.checkable = checkable;
			this.toToggle = toToggle;
			this.checked = checked;
		}

		public void run() {
			// The runnable runs later, by which time the table may be disposed.
			if (!getTable().isDisposed()) {
				for (Object element : toToggle) {
					checkable.setChecked(element, checked);
					// Each change is announced, including to this viewer's own listener. The
					// resulting uncheck events reach its else branch, but an element is still
					// checked, so nothing is re-checked.
					fireCheckStateChanged(new CheckStateChangedEvent(
							TransRadioTableViewer.this, element, checked));
				}
			}
		}
	}

	/**
	 * Provides radio button behaviour for a checkstate table viewer. This class makes sure that at all times only one element is checked.
	 */
	public class RadioButtonCheckStateListener implements ICheckStateListener {

		public void checkStateChanged(CheckStateChangedEvent event) {
			if (event.getChecked()) {
				/* Find all others that are now checked and uncheck these */
				Set<Object> toUncheck = new HashSet<Object>();
				Object[] checked = getCheckedElements();
				if (checked != null) {
					for (Object element : checked) {
						// Elements are compared with equals, not identity.
						if (!element.equals(event.getElement())) {
							toUncheck.add(element);
						}
					}
				}
				if (!toUncheck.isEmpty()) {
					// Toggling is deferred until the current listener has finished.
					getTable().getDisplay().asyncExec(
							new ToggleCheckStateRunnable(event.getCheckable(),
									toUncheck, false));
				}
			} else {
				Object[] checked = getCheckedElements();
				// Unchecking the only checked element re-checks it, so the user cannot clear the
				// selection.
				if (checked == null || checked.length == 0) {
					final Set<Object> toCheck = new HashSet<Object>();
					toCheck.add(event.getElement());
					getTable().getDisplay().asyncExec(
							new ToggleCheckStateRunnable(event.getCheckable(),
									toCheck, true));
				}
			}
		}
	}

}
