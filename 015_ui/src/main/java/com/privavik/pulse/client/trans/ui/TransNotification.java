package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An inline notice in a bordered box: an image, the message wrapped beside it and, when it is
 * given an image or a runnable, a button at the right whose click runs the runnable. It shows
 * nothing, not even its box, until show.
 */
public class TransNotification extends TransComposite {

	private final TransLabel imageLabel;

	private final TransLabel messageLabel;

	private final TransButton button;

	private Runnable buttonRunnable;

	public TransNotification(String id, ITransBrandingProvider branding, Composite parent) {
		this(id, branding, parent, true);
	}

	public TransNotification(String id, ITransBrandingProvider branding, Composite parent,
			boolean flatTheme) {
		super(id, branding, parent, SWT.DOUBLE_BUFFERED, flatTheme);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 8;
		layout.marginHeight = 6;
		layout.horizontalSpacing = 8;
		setLayout(layout);

		imageLabel = new TransLabel("image", branding, this, flatTheme);
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		messageLabel = new TransLabel("message", branding, this, flatTheme);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		button = new TransButton("button", branding, this);
		GridData buttonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		buttonData.exclude = true;
		button.setLayoutData(buttonData);
		button.setVisible(false);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (buttonRunnable != null)
					buttonRunnable.run();
			}
		});
	}

	/**
	 * Shows the message with its image; the button shows when buttonImage or buttonRunnable is
	 * given, labelled with the tooltip (its action's text), or showing buttonImage when that is
	 * null. Nulls leave their part empty. Must run on the UI thread.
	 */
	public void show(Image image, String message, Image buttonImage, String buttonToolTip,
			Runnable buttonRunnable) {
		this.buttonRunnable = buttonRunnable;
		setDrawBorder(true);
		imageLabel.setImage(image);
		((GridData) imageLabel.getLayoutData()).exclude = image == null;
		imageLabel.setVisible(image != null);
		messageLabel.setText(message == null ? "" : message);

		boolean withButton = buttonImage != null || buttonRunnable != null;
		button.setText(buttonToolTip == null ? "" : buttonToolTip);
		button.setImage(buttonToolTip == null ? buttonImage : null);
		button.setToolTipText(buttonToolTip);
		((GridData) button.getLayoutData()).exclude = !withButton;
		button.setVisible(withButton);

		layout(true, true);
		if (getParent() != null)
			getParent().layout(true, true);
		redraw();
	}
}
