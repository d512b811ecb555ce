/*
 * Shows a JFace dialog with an optional URI heading above user and password fields filled from the
 * constructor's values. okPressed copies the fields into user and password before the dialog
 * closes, so getUser and getPassword, called after open returns, give the typed values on OK and
 * the constructor's values on cancel.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git.common;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the user name and password of a repository (of several when no URI is given),
 * prefilled with the ones known; they are read after OK.
 */
public class RepositoryCredentialsPrompt extends Dialog {

	private final String uri;
	private String user;
	private String password;
	private Text userText;
	private Text passwordText;

	/**
	 * user and password must not be null, since SWT's Text.setText rejects null in
	 * createDialogArea.
	 */
	public RepositoryCredentialsPrompt(Shell parentShell, String user, String password, String uri) {
		super(parentShell);
		this.user = user;
		this.password = password;
		this.uri = uri;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Repository Credentials");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Two columns: each label sits left of its field.
		composite.setLayout(new GridLayout(2, false));
		if (uri != null) {
			Label uriLabel = new Label(composite, SWT.NONE);
			uriLabel.setText(uri);
			// The URI label spans both columns, above the fields.
			uriLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		new Label(composite, SWT.NONE).setText("User:");
		userText = new Text(composite, SWT.BORDER);
		userText.setText(user);
		userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(composite, SWT.NONE).setText("Password:");
		// SWT.PASSWORD masks the typed characters.
		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setText(password);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return composite;
	}

	@Override
	protected void okPressed() {
		// Read here because super.okPressed closes the dialog and disposes the Text widgets.
		user = userText.getText();
		password = passwordText.getText();
		super.okPressed();
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
