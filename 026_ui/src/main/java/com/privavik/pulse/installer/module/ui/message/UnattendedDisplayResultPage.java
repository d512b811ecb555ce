/*
 * Shows the outcome of an unattended install: the result code, its message, any collected error
 * statuses, and a countdown line. The body is laid out in two columns, with a bold caption on the
 * left and its value on the right. A background Job wakes once a second and decrements the shared
 * waitRemaining field. It then updates the countdown label on the UI thread through syncExec and
 * moves the container forward once the count reaches zero. Back and cancel are both refused, so
 * the page can only be left forward, by the button or by the countdown.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Page displayed at the end of an unattended installation process
 * 
 */
public class UnattendedDisplayResultPage extends AbstractMessagePage {

	/**
	 * Countdown label that WaitJob rewrites on each tick; once it is disposed, ticks stop touching
	 * the UI.
	 */
	private TransLabel waitLabel;

	/**
	 * Seconds left before auto-advance, shared by two threads: createBodyContents sets it on the
	 * UI thread, WaitJob decrements it on the job thread, and getWaitText reads it back on the UI
	 * thread.
	 */
	private transient int waitRemaining;

	public UnattendedDisplayResultPage() {
		super(UnattendedDisplayResultKeys.TITLE,
				UnattendedDisplayResultKeys.MESSAGE);
	}

	@Override
	public void createBodyContents(Composite parent) {
		GridLayout gridLayout = (GridLayout) parent.getLayout();
		// The cast requires the parent to already use a GridLayout; two columns hold caption and
		// value pairs, and rows meant to span the page set horizontalSpan to 2.
		gridLayout.numColumns = 2;

		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);

		TransLabel statusLabel = getToolkit().createLocalizedMessageLabel(
				parent, UnattendedDisplayResultKeys.MESSAGE,
				branding.isFlatTheme());
		
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.horizontalSpan = 2;
		statusLabel.setLayoutData(gridData);

		final Font boldFont;
		{
			FontData[] fontDatas = parent.getFont().getFontData();
			// Only the first FontData is used, keeping its name and height and adding bold; the
			// new Font is an OS resource, so the dispose listener below frees it together with the
			// parent.
			boldFont = new Font(parent.getDisplay(), new FontData(fontDatas[0].getName(), fontDatas[0].getHeight(), SWT.BOLD));
		}
		parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});

		TransLabel codeLabel = getToolkit().createLocalizedMessageLabel(
				parent, UnattendedDisplayResultKeys.CODE,
				branding.isFlatTheme());
		gridData = new GridData();
		gridData.widthHint = 80;
		gridData.verticalIndent = 12;
		codeLabel.setLayoutData(gridData);
		
		
		codeLabel.setFont(boldFont);
		
		// String.valueOf turns the configured result code into label text whatever its stored
		// type.
		TransLabel valueLabel = getToolkit().createDirectLabel(
				parent,
				String.valueOf(config
						.get(UnattendedDisplayResultKeys.UNATTENDED_RESULT_CODE)),
				branding.isFlatTheme());
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalIndent = 12;
		valueLabel.setLayoutData(gridData);

		TransLabel messageLabel = getToolkit()
				.createLocalizedMessageLabel(parent,
						UnattendedDisplayResultKeys.DESCRIPTION,
						branding.isFlatTheme());
		
		messageLabel.setFont(boldFont);
		
		gridData = new GridData();
		gridData.widthHint = 80;
		messageLabel.setLayoutData(gridData);

		// valueLabel is reused for the message row; each row gets its own GridData because SWT
		// layout data must not be shared between controls.
		valueLabel = getToolkit().createDirectLabel(
				parent,
				config.get(UnattendedDisplayResultKeys.UNATTENDED_RESULT_MESSAGE),
				branding.isFlatTheme());
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 200;
		valueLabel.setLayoutData(gridData);

		IUnexpectedErrorContext errorContext = getContextProvider()
				.getContext(IUnexpectedErrorContext.class);

		// The error row appears only when the error context holds at least one status; a null list
		// and an empty list both skip it.
		if (errorContext.getErrors() != null
				&& !errorContext.getErrors().isEmpty()) {

			messageLabel = getToolkit().createLocalizedMessageLabel(parent,
					UnattendedDisplayResultKeys.ERROR,
					branding.isFlatTheme());
			messageLabel.setFont(boldFont);
			gridData = new GridData();
			gridData.widthHint = 80;
			messageLabel.setLayoutData(gridData);

			valueLabel = getToolkit().createDirectLabel(parent,
					renderError(errorContext.getErrors()));
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.grabExcessHorizontalSpace = true;
			gridData.widthHint = 200;
			valueLabel.setLayoutData(gridData);
		}

		// The countdown starts at AUTO_ADVANCE_TIME and is shown before the first tick. For
		// example, 3 shows "3" now, then 2, 1 and 0 at one-second steps, and the container moves
		// forward on the tick that shows 0.
		waitRemaining = config
				.get(UnattendedDisplayResultKeys.AUTO_ADVANCE_TIME);

		waitLabel = getToolkit().createDirectLabel(parent,
				getWaitText(config), branding.isFlatTheme());
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalIndent = 12;
		gridData.horizontalSpan = 2;
		gridData.widthHint = 200;
		waitLabel.setLayoutData(gridData);

		// The first tick runs after 1000 ms; later ticks are scheduled by the job itself.
		new WaitJob(config).schedule(1000);
	}

	/**
	 * Formats the AUTO_ADVANCE_LABEL pattern with waitRemaining as argument {0}. With the pattern
	 * "Closing in {0} s" and a count of 5, the result is "Closing in 5 s"; MessageFormat applies
	 * locale grouping to larger numbers.
	 */
	protected String getWaitText(IConfigurationContext config) {
		String waitText = MessageFormat.format(config
				.get(UnattendedDisplayResultKeys.AUTO_ADVANCE_LABEL),
				waitRemaining);
		return waitText;
	}

	/**
	 * Logs the whole status list as SEVERE, then joins every non-empty message with line
	 * separators; cnt counts printed messages, so a separator goes only between them. Messages
	 * "A", "" and "B" give "A", newline, "B"; a list with no messages gives "".
	 */
	private String renderError(List<IStatus> status) {
		InstallLog.sequence()
				.log(Level.SEVERE,
						"Unable to complete the requested operation: {0}",
						status);

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		int cnt = 0;
		for (IStatus s : status) {
			if (s.getMessage() != null && s.getMessage().length() != 0) {
				if (cnt++ != 0) {
					pw.println();
				}
				pw.print(s.getMessage());
			}
		}

		return sw.toString();
	}

	/**
	 * Neither back nor cancel is offered on this result page.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

	public boolean canCancel() {
		return false;
	}

	@Override
	public String getForwardText() {
		// The forward button label comes from the NEXT_BUTTON configuration key.
		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);
		return config.get(UnattendedDisplayResultKeys.NEXT_BUTTON);
	}

	/**
	 * Eclipse Job running off the UI thread, one run per tick; it keeps its own reference to the
	 * configuration so the label text can be re-formatted each time.
	 */
	private class WaitJob extends Job {

		private IConfigurationContext config;

		public WaitJob(IConfigurationContext config) {
			super("auto-close");

			this.config = config;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The decrement happens on the job thread before the UI update, so the label always
			// shows the already reduced value.
			waitRemaining--;

			// syncExec blocks this job until the label update, and any goForward, have finished on
			// the UI thread.
			getContainer().getContainerDisplay().syncExec(
					new UpdateWaitRemaining());

			// The job stops rescheduling itself once the count is no longer positive; a starting
			// value of 0 or less still gives exactly one tick, which advances the container.
			if (waitRemaining > 0) {
				schedule(1000);
			}

			return Status.OK_STATUS;
		}

		private final class UpdateWaitRemaining implements Runnable {
			public void run() {
				// By the time a tick runs, the page or the display may already be gone; in that
				// case nothing is updated and the container is not advanced.
				if (waitLabel.isDisposed())
					return;

				if (getContainer().getContainerDisplay().isDisposed())
					return;

				waitLabel.setText(getWaitText(config));
				// redraw plus update on the label and its parent forces an immediate repaint
				// instead of waiting for the next paint event.
				waitLabel.redraw();
				waitLabel.update();
				waitLabel.getParent().update();

				// Only the tick that brings the count to zero or below moves the installer forward.
				if (waitRemaining <= 0) {
					getContainer().goForward();
				}
			}
		}
	}

}
