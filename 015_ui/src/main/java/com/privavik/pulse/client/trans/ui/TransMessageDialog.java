/*
 * Shows a message dialog with an optional kind-specific image, a wrapped message label and a row
 * of buttons whose labels come from the branding provider. The static open maps a kind to its
 * labels through getButtonLabels, builds the dialog with button 0 as default, and reports true
 * only when the dialog ends with return code 0. The static isFlatTheme flag decides which
 * configureShell overload runs; only the openConfirm taking a theme argument changes it, and the
 * value then holds for every later dialog.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TransMessageDialog extends TransDialog {

	/**
	 * Kinds accepted by open; getButtonLabels rejects NONE like any other unlisted value.
	 */
	public static final int NONE = 0;

	public static final int ERROR = 1;

	public static final int INFORMATION = 2;

	public static final int QUESTION = 3;

	public static final int WARNING = 4;

	public static final int CONFIRM = 5;

	public static final int QUESTION_WITH_CANCEL = 6;

	private String[] buttonLabels;

	private TransButton[] buttons;

	private int defaultButtonIndex;

	private String title;

	private Image image = null;

	private Control customArea;

	private String message;

	private static boolean isFlatTheme = true;

	public TransMessageDialog(ITransDialogBrandingProvider provider, Shell parentShell,
			String dialogTitle, String message, int style,
			String[] buttonLabels, int defaultButtonIndex) {
		// style is handed to the branding provider to pick the image, and the static open passes
		// the kind here.
		super(provider, parentShell);
		this.title = dialogTitle;
		this.message = message;
		this.image = provider.getMessageDialogImage(style);
		this.buttonLabels = buttonLabels;
		this.defaultButtonIndex = defaultButtonIndex;
	}

	protected void configureShell(Shell shell) {

		// The flat theme uses the one-argument overload; otherwise the overload taking the flag is
		// called with false.
		if (isFlatTheme) {
			super.configureShell(shell);
		} else {
			super.configureShell(shell, isFlatTheme);

		}

		if (title != null)
			shell.setText(title);
	}

	private GridLayout createGridLayout() {
		// Two columns, image then message, with 10-pixel margins on every side and 10-pixel gaps.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 10;
		gridLayout.marginLeft = 10;
		gridLayout.marginRight = 10;
		gridLayout.marginTop = 10;
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		return gridLayout;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Each button's id is its index in buttonLabels, and only the one at defaultButtonIndex is
		// created as default.
		buttons = new TransButton[this.buttonLabels.length];

		for (int i = 0; i < this.buttonLabels.length; ++i) {
			TransButton button = createTButton(parent, i, buttonLabels[i],
					this.defaultButtonIndex == i);
			buttons[i] = button;
		}
	}

	protected Control createDialogArea(Composite parent) {
		TransComposite transDialogArea = new TransComposite("messagedialog",
				getBranding(), parent);
		transDialogArea.setLayout(createGridLayout());
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// Preferred width 400 pixels and at least 100 pixels of height.
		layoutData.widthHint = 400;
		layoutData.minimumHeight = 100;
		transDialogArea.setLayoutData(layoutData);
		applyDialogFont(transDialogArea);

	    Image image = getImage();
		if (image != null) {
			TransLabel imageLabel = new TransLabel(getBranding(),
					transDialogArea);
			// Transparent image pixels take the label's background.
			image.setBackground(imageLabel.getBackground());
			imageLabel.setImage(image);
			imageLabel.setLayoutData(new GridData(SWT.BEGINNING,
					SWT.CENTER, false, true));
		}

		if (message != null) {
			TransLabel messageLabel = new TransLabel(getBranding(),
					transDialogArea);
			messageLabel.setText(message);
			messageLabel.setLayoutData(new GridData(SWT.BEGINNING,
					SWT.CENTER, true, true));
		}

		applyDialogFont(transDialogArea);

		return transDialogArea;
	}

	protected TransButton getTButton(int index) {
		// Null when the index is out of range or before the buttons are created.
		if ((this.buttons != null) && (index >= 0)
				&& (index < this.buttons.length)) {
			return this.buttons[index];
		}
		return null;
	}

	protected int getMinimumMessageWidth() {
		return convertHorizontalDLUsToPixels(300);
	}

	protected void handleShellCloseEvent() {
		// Set after the superclass handler so closing the window reports -1, which the static open
		// turns into false.
		super.handleShellCloseEvent();

		// Dialog canceled
		setReturnCode(-1);
	}

	public int open() {
		return super.open();
	}

	public static boolean open(ITransDialogBrandingProvider provider, int kind, Shell parent, String title,
			String message, int style) {

		String[] buttonLabels = getButtonLabels(provider,kind);
		TransMessageDialog dialog = new TransMessageDialog(provider, parent, title,
				message, kind, buttonLabels, 0);

		// Only one bit of the caller's style is copied onto the shell style; the other bits are
		// ignored.
		dialog.setShellStyle(dialog.getShellStyle() | (style & 0x10000000));

		if (dialog.open() == 0)
			return true;

		return false;
	}

	protected static String[] getButtonLabels(ITransDialogBrandingProvider provider, int kind) {
		String[] dialogButtonLabels;
		// ERROR, INFORMATION and WARNING get OK; CONFIRM adds Cancel; QUESTION gets Yes and No and
		// QUESTION_WITH_CANCEL adds Cancel; NONE or any unknown kind throws
		// IllegalArgumentException.
		switch (kind) {
		case TransMessageDialog.ERROR:
		case TransMessageDialog.INFORMATION:
		case TransMessageDialog.WARNING: {
			dialogButtonLabels = new String[] { provider.getOKButtonLabel() };
			break;
		}
		case TransMessageDialog.CONFIRM: {
			dialogButtonLabels = new String[] { provider.getOKButtonLabel(), provider.getCancelButtonLabel() };
			break;
		}
		case TransMessageDialog.QUESTION_WITH_CANCEL: {
			dialogButtonLabels = new String[] { provider.getYesButtonLabel(),
					provider.getNoButtonLabel(), provider.getCancelButtonLabel() };
			break;
		}
		case TransMessageDialog.QUESTION: {
			dialogButtonLabels = new String[] { provider.getYesButtonLabel(),
					provider.getNoButtonLabel() };
			break;
		}
		default: {
			throw new IllegalArgumentException(
					"Illegal value for kind in MessageDialog.open()");
		}
		}

		return dialogButtonLabels;
	}

	public static boolean openConfirm(ITransDialogBrandingProvider provider, Shell parent, String title,
			String message, boolean isFlatThemeSelected) {
		
		// Stored before opening, so the flag also applies to dialogs opened later through any
		// other method.
		TransMessageDialog.isFlatTheme = isFlatThemeSelected ;
		
		return open(provider, CONFIRM, parent, title, message, SWT.NONE);

	}


	public static boolean openConfirm(ITransDialogBrandingProvider provider, Shell parent, String title,
			String message) {
		return open(provider, CONFIRM, parent, title, message, SWT.NONE);
	}

	public static void openError(ITransDialogBrandingProvider provider, Shell parent, String title,
			String message) {
		open(provider, ERROR, parent, title, message, SWT.NONE);

	}

	public static void openInformation(ITransDialogBrandingProvider provider, Shell parent, String title,
			String message) {
		open(provider, INFORMATION, parent, title, message, SWT.NONE);
	}

	public static boolean openQuestion(ITransDialogBrandingProvider provider, Shell parent, String title,
			String message) {
		return open(provider, QUESTION, parent, title, message, SWT.NONE);
	}

	public static void openWarning(ITransDialogBrandingProvider provider, Shell parent, String title,
			String message) {
		open(provider, TransMessageDialog.WARNING, parent, title, message,
				SWT.NONE);
	}

	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// The default button takes focus unless customShouldTakeFocus gives it to the custom area.
		if (defaultButton && !customShouldTakeFocus())
			button.setFocus();

		return button;
	}

	// Returns true if the custom area should take focus instead of the
	// default button.
	protected boolean customShouldTakeFocus() {
		// A plain Label never takes focus, a CLabel only with SWT.NO_FOCUS in its style, and
		// anything else, including no custom area, does.
		if (customArea instanceof Label)
			return false;
		if (customArea instanceof CLabel) {
			if ((customArea.getStyle() & SWT.NO_FOCUS) > 0)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * @return Returns the image.
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * @return Returns the buttonLabels.
	 */
	protected String[] getButtonLabels() {
		return buttonLabels;
	}

	/**
	 * @return Returns the defaultButtonIndex.
	 */
	protected int getDefaultButtonIndex() {
		return defaultButtonIndex;
	}

	/**
	 * @param buttons
	 *            The buttons to set.
	 */
	protected void setButtons(TransButton[] buttons) {
		// getTButton relies on buttons being either unset or a real array.
		if (buttons == null) {
			throw new NullPointerException(
					"The array of buttons cannot be null.");
		}
		this.buttons = buttons;
	}

	/**
	 * @param buttonLabels
	 *            The buttonLabels to set.
	 */
	protected void setButtonLabels(String[] buttonLabels) {
		if (buttonLabels == null) {
			throw new NullPointerException(
					"The array of button labels cannot be null.");
		}
		this.buttonLabels = buttonLabels;
	}

}
