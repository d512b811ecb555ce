/*
 * Installer wizard page that collects registration credentials: login, display name, password and
 * a password confirmation. createBodyContents builds a two-column grid holding a message, four
 * label/field rows and, when the authentication context holds a previous attempt result, an error
 * notification. Every edit makes the container refresh its buttons, and isComplete runs validate,
 * which checks all four fields and shows or hides an error decoration on each. Pressing Return
 * revalidates and advances. goForward copies the fields into the shared authentication context in
 * REGISTER mode, and goBackward returns a freshly initialised RequestLoginCredentialsPage.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Page requesting registration credentials, i.e. display name, login, password,
 * password confirmation
 */
public class RequestLoginCredentialsRegisterPage extends TitledContentPage {
	/**
	 * Widgets and their error decorations are assigned by the create* methods, so they stay null
	 * until createBodyContents has run; validate and goForward dereference them and must only be
	 * called after the body exists.
	 */
	protected Text displayNameText;
	protected ControlDecoration displayNameError;
	protected Text loginText;
	protected ControlDecoration loginError;
	protected Text passwordText;
	protected ControlDecoration passwordError;
	protected Text confirmText;
	protected ControlDecoration confirmError;
	
	/**
	 * Localized key for the explanatory label shown above the inputs; it is always the register
	 * message in this class.
	 */
	private TextKey message = RequestLoginCredentialsKeys.REGISTER_MESSAGE;

	public RequestLoginCredentialsRegisterPage() {
		super(RequestLoginCredentialsKeys.REGISTER_TITLE);
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public boolean isComplete() {
		// Validation has side effects: each time completeness is asked, every field's error
		// decoration is shown or hidden to match.
		return validate();
	}

	@Override
	public SequenceResult goForward() {
		// Only display name, login and password are copied; the confirmation text is never stored
		// in the context.
		IAuthenticationContext ctx = getContextProvider().getContext(IAuthenticationContext.class);

		ctx.setDisplayName(this.displayNameText.getText());
		ctx.setLogin(this.loginText.getText());
		ctx.setMode(IAuthenticationContext.AuthenticationMode.REGISTER);
		ctx.setPassword(this.passwordText.getText());

		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		// A new login page is built and initialised with this page's container and module before
		// being handed back as the target of the backward step.
		RequestLoginCredentialsPage nextPage = new RequestLoginCredentialsPage();
		nextPage.init(getContainer(), getModule());
		return SequenceResult.createBack(nextPage);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		IAuthenticationContext ctx = getContextProvider().getContext(IAuthenticationContext.class);

		// use two column layout with label and field
		Composite wrapper = new TransComposite("body", 
				(ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), parent);
		GridLayout wrapperLayout = new GridLayout(2, false);
		wrapperLayout.marginHeight = 0;
		wrapperLayout.marginWidth = 0;
		// Rows sit 2 px apart on macOS and 8 px apart on other systems.
		wrapperLayout.verticalSpacing = Platform.OS_MACOSX.equals(Platform.getOS()) ? 2 : 8;
		wrapper.setLayout(wrapperLayout);
		wrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		TransLabel messageLbl = getToolkit().createLocalizedMessageLabel(wrapper, message);
		// The message spans both grid columns so it sits above the label and field columns.
		messageLbl.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		getToolkit().adjustForFullWidth(messageLbl);
		
		createInputs(ctx, wrapper);
		
		// A non-null previous attempt result is used directly as the error text, shown with the
		// error image in a notification under the inputs that spans both columns and is indented 8
		// px from them.
		if (ctx.getPreviousAttemptResult() != null) {
			String errorMessage = ctx.getPreviousAttemptResult();
			
			IShellBrandingContext brandingCtx = getContextProvider()
					.getContext(IShellBrandingContext.class);

			TransNotification notification = getToolkit().createDirectNotification(
					"notification", wrapper);
			
			notification.show(
					getContextProvider().getContext(IImagesContext.class).get(CredentialsKeys.ERROR_IMAGE),
					errorMessage, null, null, null);
			
			GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false,2,1);
			gd.verticalIndent = 8;
			notification.setLayoutData(gd);
			
			getToolkit().adjustForFullWidth(notification);
		}
		
		// Passing true relays out the parent and flushes cached sizes, so the children created
		// above are measured.
		parent.layout(true);
	}
	
	/**
	 * The grid fills left to right, two cells per row, so each helper must add its label before
	 * its field. Login comes first with useIndent false, so on macOS its top indent stays 10 px
	 * instead of 13.
	 */
	protected void createInputs(IAuthenticationContext ctx, Composite parent) {
		createLogin(ctx, parent, false);
		createDisplayName(ctx, parent, true);
		createPassword(ctx, parent, true);
		createConfirm(ctx, parent, true);
	}


	protected void createLogin(IAuthenticationContext ctx, Composite parent, boolean useIndent) {
		TransLabel loginLbl = getToolkit().createLocalizedMessageLabel(parent, CredentialsKeys.LOGIN_LABEL);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// Only the login row gets a 10 px top gap, which separates it from the message; with
		// useIndent on macOS it would become 13.
		gd.verticalIndent = 10;
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		loginLbl.setLayoutData(gd);
		
		loginText = new Text(parent, SWT.BORDER | SWT.TRANSPARENT);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 100;
		gd.horizontalIndent = 6;
		gd.verticalIndent = 10;
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		loginText.setLayoutData(gd);
		
		// The decoration sits at the field's top-left corner and stays hidden until validate
		// reports an error for this field.
		loginError = new ControlDecoration(loginText, SWT.LEFT | SWT.TOP);
		loginError.hide();

		String login = ctx.getLogin();
		if (login != null) {
			this.loginText.setText(login);
		}

		this.loginText.addModifyListener(new AcceptModifyListener());
		this.loginText.addTraverseListener(new AcceptTraverseListener());
	}
	
	protected void createDisplayName(IAuthenticationContext ctx, Composite parent, boolean useIndent) {
		TransLabel nameLbl = getToolkit().createLocalizedMessageLabel(parent, CredentialsKeys.NAME_LABEL);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		
		// verticalIndent starts at 0 here, so the macOS adjustment gives 3 px; on other systems it
		// stays 0.
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;

		nameLbl.setLayoutData(gd);
		
		displayNameText = new Text(parent, SWT.BORDER | SWT.TRANSPARENT);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 100;
		gd.horizontalIndent = 6;
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		displayNameText.setLayoutData(gd);
		
		displayNameError = new ControlDecoration(displayNameText, SWT.LEFT | SWT.TOP);
		displayNameError.hide();

		String displayName = ctx.getDisplayName();
		if (displayName != null) {
			this.displayNameText.setText(displayName);
		}

		this.displayNameText.addModifyListener(new AcceptModifyListener());
		this.displayNameText.addTraverseListener(new AcceptTraverseListener());
	}

	protected void createPassword(IAuthenticationContext ctx, Composite parent, boolean useIndent) {
		TransLabel passwordLbl = getToolkit().createLocalizedMessageLabel(parent, CredentialsKeys.PASSWORD_LABEL);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		passwordLbl.setLayoutData(gd);
		

		passwordText = new Text(parent, SWT.BORDER | SWT.PASSWORD | SWT.TRANSPARENT);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 100;
		gd.horizontalIndent = 6;
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		passwordText.setLayoutData(gd);
		
		passwordError = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
		passwordError.hide();

		// The password is pre-filled from the context, but the confirmation field never is. A user
		// returning to this page therefore fails the confirmation check until they retype it.
		String password = ctx.getPassword();
		if (password != null) {
			this.passwordText.setText(password);
		}

		this.passwordText.addModifyListener(new AcceptModifyListener());
		this.passwordText.addTraverseListener(new AcceptTraverseListener());

	}

	protected void createConfirm(IAuthenticationContext ctx, Composite parent, boolean useIndent) {
		TransLabel confirmLbl = getToolkit().createLocalizedMessageLabel(parent, CredentialsKeys.CONFIRM_LABEL);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		confirmLbl.setLayoutData(gd);
		
		confirmText = new Text(parent, SWT.BORDER | SWT.PASSWORD | SWT.TRANSPARENT);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 100;
		gd.horizontalIndent = 6;
		if(useIndent && Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent += 3;
		confirmText.setLayoutData(gd);
		
		confirmError = new ControlDecoration(confirmText, SWT.LEFT | SWT.TOP);
		confirmError.hide();

		this.confirmText.addModifyListener(new AcceptModifyListener());
		this.confirmText.addTraverseListener(new AcceptTraverseListener());
	}
	
	/**
	 * Sets the top indent to exactly 6 px on macOS, replacing any earlier value instead of adding
	 * to it, and leaves the indent unchanged elsewhere.
	 */
	protected GridData updateVerticalIndent(GridData gd) {
		if(Platform.OS_MACOSX.equals(Platform.getOS()))
			gd.verticalIndent = 6;
		return gd;
	}

	/**
	 * Validates the input data
	 * 
	 * @return true if data is ready to proceed
	 */
	protected boolean validate() {
		IConfigurationContext cfgCtx = getContextProvider().getContext(IConfigurationContext.class);

		// All four checks run without stopping at the first failure, so every field's decoration
		// is refreshed in a single pass.
		boolean isValid = true;
		
		String error = checkLoginError(cfgCtx);
		updateLoginError(error);
		if (error != null) {
			isValid = false;
		}

		error = checkDisplayNameError(cfgCtx);
		updateDisplayNameError(error);
		if (error != null) {
			isValid = false;
		}

		error = checkPasswordError(cfgCtx);
		updatePasswordError(error);
		if (error != null) {
			isValid = false;
		}

		error = checkConfirmError(cfgCtx);
		updateConfirmError(error);
		if (error != null) {
			isValid = false;
		}

		return isValid;
	}
	

	protected void updateLoginError(String error) {
		if (error != null) {
			loginError.setDescriptionText(error);
			// The standard error image is taken from the registry only the first time; later
			// errors just replace the description text.
			if(loginError.getImage() == null) {
				Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				loginError.setImage(img);
			}
			loginError.show();
		} else {
			loginError.hide();
		}
		
	}


	protected String checkLoginError(IConfigurationContext cfgCtx) {
		String error = null;

		// An empty login gives the required error. A non-empty one is format-checked only when the
		// configuration flag is exactly Boolean.TRUE; a null or false flag skips the check. For
		// example, with the flag on, "abc" produces the not-an-email error.
		if (this.loginText.getText().length() == 0) {
			error = cfgCtx.get(CredentialsKeys.ERROR_LOGIN_REQUIRED);
		} else if (Boolean.TRUE.equals(cfgCtx.get(CredentialsKeys.VALIDATE_EMAIL_FORMAT))
				&& !EmailAddress.isValidEmail(this.loginText.getText())) {
			error = cfgCtx.get(CredentialsKeys.ERROR_LOGIN_NOT_AN_EMAIL);
		}

		return error;
	}


	protected void updateDisplayNameError(String error) {
		if (error != null) {
			displayNameError.setDescriptionText(error);
			if(displayNameError.getImage() == null) {
				Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				displayNameError.setImage(img);
			}
			displayNameError.show();
		} else {
			displayNameError.hide();
		}
		
	}


	protected String checkDisplayNameError(IConfigurationContext cfgCtx) {
		String error = null;

		// Only emptiness is checked, so a name made only of spaces is accepted.
		if (this.displayNameText.getText().length() == 0) {
			error = cfgCtx.get(CredentialsKeys.ERROR_NAME_REQUIRED);
		}

		return error;
	}


	protected void updatePasswordError(String error) {
		if (error != null) {
			passwordError.setDescriptionText(error);
			if(passwordError.getImage() == null) {
				Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				passwordError.setImage(img);
			}
			passwordError.show();
		} else {
			passwordError.hide();
		}
		
	}


	protected void updateConfirmError(String error) {
		if (error != null) {
			confirmError.setDescriptionText(error);
			if(confirmError.getImage() == null) {
				Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				confirmError.setImage(img);
			}
			confirmError.show();
		} else {
			confirmError.hide();
		}
		
	}


	protected String checkPasswordError(IConfigurationContext cfgCtx) {
		String error = null;

		if (this.passwordText.getText().length() == 0) {
			error = cfgCtx.get(CredentialsKeys.ERROR_PASSWORD_REQUIRED);
		} else if (this.passwordText.getText().length() < cfgCtx
				.get(CredentialsKeys.PASSWORD_MINIMUM_LENGTH).intValue()) {
			error = cfgCtx.get(CredentialsKeys.ERROR_PASSWORD_TOO_SHORT);
		}

		return error;
	}

	protected String checkConfirmError(IConfigurationContext cfgCtx) {
		String error = null;

		if (this.confirmText.getText().length() == 0) {
			error = cfgCtx.get(CredentialsKeys.ERROR_CONFIRM_REQUIRED);
		} else if (this.passwordText.getText().length() > 0
				&& !this.confirmText.getText().equals(this.passwordText.getText())) {
			error = cfgCtx.get(CredentialsKeys.ERROR_CONFIRM_DONT_MATCH);
		}

		return error;
	}


	protected final class AcceptModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			// Any text change in any of the four fields triggers a button refresh on the
			// container.
			getContainer().updateButtons();
		}
	}

	protected final class AcceptTraverseListener implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			// Only Return is handled. asyncExec defers the work until the current key event has
			// finished, then advances only if every field validates.
			if (e.detail == SWT.TRAVERSE_RETURN) {
				// check complete and move to next automatically
				e.widget.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (isComplete()) {
							getContainer().goForward();
						}
					}
				});
			}
		}
	}

}
