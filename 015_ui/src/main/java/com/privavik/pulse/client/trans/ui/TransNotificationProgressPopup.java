/*
 * Extends the notification popup with a progress bar between the message and the links, and opens
 * it without blocking so the caller keeps running. newProgress opens such a popup with no image
 * and its text as the only link label, then returns an IProgressMonitor. Each monitor call posts a
 * UI update through asyncExec, so calls can come from any thread; that update sizes and fills the
 * bar, or closes the popup once the monitor is done or canceled.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class TransNotificationProgressPopup extends TransNotificationPopup {

	protected ProgressBar progressBar;

	public TransNotificationProgressPopup(
			ITransDialogBrandingProvider branding, Shell parent, String title,
			String message, int imageType, String[] linkLabels) {
		super(branding, parent, title, message, imageType, linkLabels);
		// Overrides the blocking set by the parent constructor, so open() returns at once and the
		// shell stays up while the work runs.
		setBlockOnOpen(false);
	}

	public void createPopupContents(TransComposite mainComposite) {
		createImageAndMessage(mainComposite);
		createProgressBar(mainComposite);
		createLinks(mainComposite);
	}

	protected void createProgressBar(TransComposite mainComposite) {
		// Sits in column two beside the image, or spans both columns when there is none.
		progressBar = new ProgressBar(mainComposite, SWT.SMOOTH | SWT.HORIZONTAL);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false,
				getImage() != null ? 1 : 2, 1);
		progressBar.setLayoutData(layoutData);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Each call creates a new monitor with its own counters, so callers must keep and reuse the
	 * one they get.
	 */
	public IProgressMonitor getMonitor() {
		return new ProgressMonitor();
	}

	/**
	 * Without an image the width is 240 scaled to the font; with one, the parent's 280 plus the
	 * image width is used.
	 */
	protected void setupPopupWidthHint(GridData layoutData) {
		if (getImage() == null) {
			layoutData.widthHint = dpiRatioWidth(240);
		} else {
			super.setupPopupWidthHint(layoutData);
		}
	}

	protected void updateProgressTicks(int ticks) {
		progressBar.setSelection(ticks);
	}

	private class ProgressMonitor implements IProgressMonitor {

		private int totalWork;

		/**
		 * Accumulated work as a double; UpdateUI truncates it to an int selection.
		 */
		private double worked = 0L;

		private boolean done;

		private boolean canceled;

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#beginTask(java.lang.String,
		 *      int)
		 */
		public void beginTask(String name, int totalWork) {
			// Resets the progress for a new task; the posted update then sets the bar maximum to
			// totalWork.
			this.totalWork = totalWork;
			this.worked = 0L;
			this.done = false;
			if (progressBar != null && !progressBar.isDisposed()) {
				progressBar.getDisplay().asyncExec(new UpdateUI());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#done()
		 */
		public void done() {
			this.done = true;
			if (progressBar != null && !progressBar.isDisposed()) {
				progressBar.getDisplay().asyncExec(new UpdateUI());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#isCanceled()
		 */
		public boolean isCanceled() {
			return canceled;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#setCanceled(boolean)
		 */
		public void setCanceled(boolean value) {
			// Only a true value has an effect: once canceled, the monitor stays canceled and the
			// next update closes the popup.
			if (value) {
				this.canceled = true;
				if (progressBar != null && !progressBar.isDisposed()) {
					progressBar.getDisplay().asyncExec(new UpdateUI());
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#setTaskName(java.lang.String)
		 */
		public void setTaskName(String name) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#subTask(java.lang.String)
		 */
		public void subTask(String name) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#worked(int)
		 */
		public void worked(int work) {
			internalWorked(work);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IProgressMonitor#internalWorked(double)
		 */
		public void internalWorked(double work) {
			// Each increment is capped at totalWork, so with a total of 100 a fresh worked(250)
			// adds 100.
			this.worked += Math.min(work, this.totalWork);
			if (progressBar != null && !progressBar.isDisposed()) {
				progressBar.getDisplay().asyncExec(new UpdateUI());
			}
		}

		private class UpdateUI implements Runnable {
			/**
			 * Runs later on the UI thread, so it rechecks disposal and reads the counters as they
			 * are then, not as they were when it was posted.
			 */
			public void run() {
				if (progressBar.isDisposed()) {
					return;
				}
				if (!done && !canceled) {
					if (progressBar.getMaximum() != totalWork) {
						progressBar.setMaximum(totalWork);
					}
					// A total of zero or less leaves the selection untouched.
					if (totalWork > 0) {
						int selection = (int) worked;
						if (progressBar.getSelection() != selection) {
							updateProgressTicks(selection);
						}
					}
				} else {
					getShell().dispose();
				}
			}
		}

	}

	public static IProgressMonitor newProgress(
			ITransDialogBrandingProvider branding, Shell parent, String title,
			String message) {

		// The text is shown as the single link instead of as the message; null gives no link row
		// at all.
		String[] linkLabels = message != null ? new String[] { message } : null;

		TransNotificationProgressPopup popup = new TransNotificationProgressPopup(
				branding, parent, title, null, NONE, linkLabels);
		// Returns immediately because blockOnOpen is false.
		popup.open();
		return popup.getMonitor();
	}

}
