/*
 * Modal dialog that asks for one line of text, showing a title, an optional message and an input
 * field checked by an optional IInputValidator. Every edit re-runs validation, which shows or
 * hides an error decoration next to the field and enables OK only while the input is valid.
 * Putting the initial value into the field after the buttons exist triggers the first validation.
 * Pressing OK stores the field's text in value, and any other button stores null.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TransInputDialog extends TransDialog
{
	private String title;
	private String message;
	/**
	 * Holds the initial text until a button is pressed, then the entered text on OK or null
	 * otherwise; the constructors turn a null initial value into an empty string.
	 */
	private String value;
	private IInputValidator validator;
	private TransButton okButton;
	private TransText text;
	private ControlDecoration textDecoration;
	private VerifyListener verifyListener;
	
	public TransInputDialog(ITransDialogBrandingProvider dialogBranding, Shell parent,
			String title, String message, String initialValue,
			IInputValidator validator) {
		super(dialogBranding, parent);
		this.title = title;
		this.message = message;
		this.value = ""; //$NON-NLS-1$
		if (initialValue == null) {
			this.value = ""; //$NON-NLS-1$
		} else {
			this.value = initialValue;
		}
		this.validator = validator;
		this.verifyListener = null;		
	}

	public TransInputDialog(ITransDialogBrandingProvider dialogBranding, Shell parent,
			String title, String message, String initialValue,
			IInputValidator validator, VerifyListener verifyListener) {
		super(dialogBranding, parent);
		this.title = title;
		this.message = message;
		this.verifyListener = verifyListener;

		this.value = ""; //$NON-NLS-1$
		if (initialValue == null) {
			this.value = ""; //$NON-NLS-1$
		} else {
			this.value = initialValue;
		}
		this.validator = validator;
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == Window.OK) {
			value = text.getText();
		} else {
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	protected GridLayout createGridLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 12;
		gridLayout.marginLeft = 12;
		gridLayout.marginRight = 12;
		gridLayout.marginTop = 12;

		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		return gridLayout;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createTButton(parent, IDialogConstants.OK_ID,
				getDialogBranding().getOKButtonLabel(), true);
		// OK starts disabled, and the first validation enables it if the input is valid.
		okButton.setEnabled(false);
		createTButton(parent, IDialogConstants.CANCEL_ID, getDialogBranding().getCancelButtonLabel(), false);
		//do this here because setting the text will set enablement on the ok
		// button
		text.setFocus();
		if (value != null) {
			text.setText(value);
			text.selectAll();
		}
	}

	protected Control createDialogArea(Composite parent) {
		// The content area is about 300 dialog units wide with 12-pixel margins.
		TransComposite transParent = new TransComposite("inputdialog", getBranding(), parent); //$NON-NLS-1$
		transParent.setLayout( createGridLayout() );
		GridData data = new GridData( GridData.FILL_BOTH );
		data.widthHint = convertHorizontalDLUsToPixels(300);
		transParent.setLayoutData(data);
		applyDialogFont(transParent);

		if (message != null) {
			TransLabel label = new TransLabel(getBranding(), transParent);
			label.setText(message);
			GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true,
					false);
			labelData.widthHint = convertHorizontalDLUsToPixels(300);
			label.setLayoutData(labelData);
		}

		// getInputTextStyle and getTextLayoutData let subclasses change the field, for example to
		// allow multiple lines.
		text = new TransText("inputfield", getBranding(), transParent, getInputTextStyle()); //$NON-NLS-1$
		GridData dataLayout = getTextLayoutData();
		dataLayout.horizontalIndent = 6;
		text.setLayoutData(dataLayout);

		if (verifyListener != null)
			text.addVerifyListener(verifyListener);
		
		// The decoration sits at the field's top left and stays hidden until validation reports an
		// error.
		textDecoration = new ControlDecoration(text, SWT.TOP | SWT.LEFT);
		textDecoration.hide();
		
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		applyDialogFont(transParent);
		return transParent;
	}
	
	protected TransButton getOkButton() {
		return okButton;
	}

	protected TransText getText() {
		return text;
	}

	protected IInputValidator getValidator() {
		return validator;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Only works once the dialog area exists; changing the text also runs validation.
	 */
	public void setValue(String value) {
		this.text.setText(value == null ? "" : value); //$NON-NLS-1$
	}
	
	/**
	 * With no validator every input counts as valid.
	 */
	protected void validateInput() {
		String errorMessage = null;
		if (validator != null) {
			errorMessage = validator.isValid(text.getText());
		}

		if (errorMessage != null) {			
			textDecoration.setDescriptionText(errorMessage);
			// The standard error image is fetched once, the first time an error is shown.
			if (textDecoration.getImage() == null) {
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				textDecoration.setImage(image);
			}
			textDecoration.show();
		} else {
			textDecoration.hide();
		}
		
		// okButton is null for edits made before the buttons exist, and setEnabled is only called
		// when the state actually changes.
		if (okButton != null && okButton.getEnabled() != (errorMessage == null)) {
			okButton.setEnabled(errorMessage == null);
		}
	}
	
	protected int getInputTextStyle() {
		return SWT.SINGLE;
	}
	
	protected GridData getTextLayoutData() {
		return new GridData(SWT.FILL, SWT.TOP, true, false);
	}
}
