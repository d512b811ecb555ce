/*
 * A progress dialog with a title, a wrapped message, a progress bar, a sub-task label and a bottom
 * bar holding an extra message and one cancel button. getProgressMonitor builds, once, a
 * TeeProgressMonitor from the dialog's own monitor followed by the extra monitors given to the
 * constructor, and hands back that same instance on every later call. With no extra monitors it
 * returns the dialog's own monitor instead. Pressing cancel sets the return code and the canceled
 * flag, passes cancellation to the monitor from getProgressMonitor, and disposes the shell.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.TeeProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TransProgressDialog extends ProgressMonitorDialog {

    /**
     * Text from the JFace resource bundle, used as the initial message each time the dialog area
     * is built.
     */
    private static String DEFAULT_TASKNAME = JFaceResources
            .getString("ProgressMonitorDialog.message"); //$NON-NLS-1$

    private String title;
    private String cancelLabel;
    private String subMessage;

    private boolean canceled = false;
    private TeeProgressMonitor teeProgressMonitor;
    /**
     * Varargs from the constructor: an empty array when no extra monitors are passed, in which
     * case no tee is built.
     */
    private IProgressMonitor[] monitors;

    public TransProgressDialog(Shell parent, String title, String subMessage,
            String closeLabel, IProgressMonitor... repeaters) {
        super(parent);
        this.title = title;
        this.subMessage = subMessage;
        this.cancelLabel = closeLabel;
        this.monitors = repeaters;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    protected Control createDialogArea(Composite parent) {
        // Create the main dialog area for the progress bar
        Composite dialogArea = new Composite(parent, SWT.NONE);
        // Spans two columns of the parent grid and asks for a width of 300 horizontal dialog
        // units, converted to pixels for the current font.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.widthHint = convertHorizontalDLUsToPixels(300);
        dialogArea.setLayoutData(gd);
        dialogArea.setLayout(new GridLayout());

        // Set the message and sub task label
        setMessage(DEFAULT_TASKNAME, false);
        // The label does not exist yet when setMessage runs just above, so that call only records
        // the text; message is then at least an empty string.
        if (message != null) {
            messageLabel = new Label(dialogArea, SWT.WRAP);
            messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                    false));
        }

        progressIndicator = new ProgressIndicator(dialogArea);
        progressIndicator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                false));

        // Added to parent rather than dialogArea, so it takes its own cell in the parent's grid
        // below the message and bar; the method also returns parent, not dialogArea.
        subTaskLabel = new Label(parent, SWT.LEFT | SWT.WRAP);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        subTaskLabel.setLayoutData(layoutData);
        subTaskLabel.setFont(parent.getFont());

        return parent;
    }

    /**
     * A null message is stored as an empty string. The label is updated only when it exists and is
     * not disposed, and only if the layout changed or the label is visible; shortenText fits the
     * text to the label while the tooltip keeps the full message.
     */
    private void setMessage(String newMessage, boolean layoutChanged) {
        message = (newMessage == null) ? "" : newMessage; //$NON-NLS-1$

        if (messageLabel == null || messageLabel.isDisposed()) {
            return;
        }

        // Only set if the layout changed or it is visible.
        if (layoutChanged || messageLabel.isVisible()) {
            messageLabel.setToolTipText(message);
            messageLabel.setText(shortenText(message, messageLabel));
        }
    }
    
    /**
     * A single-column bar spanning two parent columns, with the sub-message label above the cancel
     * button; a null subMessage shows as empty and a null cancelLabel falls back to the standard
     * JFace cancel label.
     */
    protected Control createButtonBar(Composite parent) {
        Composite buttonBar = new Composite(parent, SWT.NONE);
        buttonBar.setLayout(new GridLayout(1, false));
        GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_CENTER);
        layoutData.horizontalSpan = 2;
        buttonBar.setLayoutData(layoutData);
        buttonBar.setFont(parent.getFont());
        Label label = new Label(buttonBar, SWT.WRAP);
        label.setText(subMessage == null ? "" : subMessage);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        createButton(buttonBar, IDialogConstants.CANCEL_ID,
                cancelLabel != null ? cancelLabel : IDialogConstants.CANCEL_LABEL, false);
        return buttonBar;
    }

    public IProgressMonitor getProgressMonitor() {
        if (monitors != null && monitors.length > 0) {
            if (teeProgressMonitor == null) {
                // Example: with two extra monitors the array has three slots, slot 0 is the
                // dialog's own monitor and slots 1 and 2 are the extras in their given order.
                IProgressMonitor[] monitors = new IProgressMonitor[this.monitors.length + 1];

                monitors[0] = super.getProgressMonitor();
                for (int i = 1; i <= this.monitors.length; i++) {
                    monitors[i] = this.monitors[i - 1];
                }
                teeProgressMonitor = new TeeProgressMonitor(monitors);
            }
            return teeProgressMonitor;
        } else {
            return super.getProgressMonitor();
        }
    }

    protected void cancelPressed() {
        setReturnCode(CANCEL);
        canceled = true;
        // May build the tee at this point if nothing asked for a monitor before cancel was
        // pressed.
        getProgressMonitor().setCanceled(true);
        getShell().dispose();
    }

    public boolean isCanceled() {
        return canceled;
    }

}
