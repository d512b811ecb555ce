/*
 * Installer page that collects a login and password, checks them against rules read from the
 * configuration context, and writes them into the authentication context when the user moves
 * forward. createBodyContents builds the form: a message, an optional register link, the two
 * inputs and, after a failed attempt, an error notification. Typing in either input asks the
 * container to refresh its buttons, and isComplete runs validate, which shows or hides an error
 * decoration beside each field. The register flag is set only by the link, cleared on rebuild and
 * on forward, and decides whether goForward inserts a registration page.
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
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RequestLoginCredentialsPage extends TitledContentPage {

	protected Text loginText;
	protected ControlDecoration loginError;
	protected Text passwordText;
	protected ControlDecoration passwordError;

	/**
	 * Text key for the top message label; it is read each time the body is built.
	 */
	private TextKey message = RequestLoginCredentialsKeys.LOGIN_MESSAGE;

	/**
	 * True only between a click on the register link and the next goForward or rebuild.
	 */
	private boolean register;

	public RequestLoginCredentialsPage() {
		super(RequestLoginCredentialsKeys.LOGIN_TITLE);
	}

	@Override
	public boolean canGoBack() {
		// Back is refused only when the sequence machine reports this page as its first step.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
		// Completeness is not cached: each call re-runs both checks and updates the error
		// decorations as a side effect.
		return validate();
	}

	@Override
	public SequenceResult goForward() {
		IAuthenticationContext context = getContextProvider()
				.getContext(IAuthenticationContext.class);

		// The credentials and LOGIN mode are stored even when the register link was used, so the
		// registration page receives whatever was typed.
		context.setLogin(loginText.getText());
		context.setMode(IAuthenticationContext.AuthenticationMode.LOGIN);
		context.setPassword(passwordText.getText());

		if (register) {
			// The flag is cleared before returning, so a later forward from this page goes to the
			// normal next step instead of registering again.
			register = false;
			RequestLoginCredentialsRegisterPage page = new RequestLoginCredentialsRegisterPage();
			page.init(getContainer(), getModule());
			return SequenceResult.createNext(page);
		}

		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		IAuthenticationContext authenticationContext = getContextProvider()
				.getContext(IAuthenticationContext.class);
		// A rebuilt page starts without a pending register request.
		register = false;

		Composite body = new TransComposite("body",
				(ITransBrandingProvider) getContextProvider().getContext(
						IShellBrandingContext.class), parent);
		GridLayout bodyLayout = new GridLayout(2, false);
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		// Rows are 2 pixels apart on macOS and 8 elsewhere.
		bodyLayout.verticalSpacing = Platform.OS_MACOSX
				.equals(Platform.getOS()) ? 2 : 8;
		body.setLayout(bodyLayout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		TransLabel messageLabel = getToolkit()
				.createLocalizedMessageLabel(body, message);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false, 2, 1));
		getToolkit().adjustForFullWidth(messageLabel);

		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		Boolean show = configurationContext
				.get(RequestLoginCredentialsKeys.ALLOW_REGISTRATION);
		// A missing ALLOW_REGISTRATION value counts as false; the null check also keeps the
		// unboxing from failing.
		if (show != null && show) {

			TransLabel registerLink = getToolkit()
					.createLocalizedMessageLabel(body,
							RequestLoginCredentialsKeys.REGISTER_LINK);
			registerLink.setUnderlined(true);
			registerLink.setDropEffect(true);
			registerLink.setCursor(parent.getDisplay().getSystemCursor(
					SWT.CURSOR_HAND));

			registerLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// The flag must be set before the container moves forward, so that goForward
					// reads true and returns the registration page.
					register = true;
					getContainer().goForward();
				}
			});

			GridData messageLinkLayout = new GridData(SWT.LEFT, SWT.NONE,
					false, false, 2, 1);
			// On macOS the link is pushed 6 pixels down.
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				messageLinkLayout.verticalIndent = 6;
			}
			registerLink.setLayoutData(messageLinkLayout);
		}

		createInputs(authenticationContext, body);
		if (authenticationContext.getPreviousAttemptResult() != null) {
			/*
			 * convert some commonly used legacy error messages to the
			 * configured texts
			 */
			String error = authenticationContext.getPreviousAttemptResult();

			// For example "Invalid user or password" starts with "Invalid" and contains "password"
			// after index 0, so it is replaced by the configured invalid-password text. If the
			// configured value is null, error becomes null and the second check is skipped.
			if (error != null && error.startsWith("Invalid")
					&& error.indexOf("password") > 0) {
				error = configurationContext
						.get(CredentialsKeys.ERROR_INVALID_PASSWORD);
			}

			// This check sees the result of the first one, so text already replaced above is only
			// matched again if it also fits this pattern.
			if (error != null && error.startsWith("Unknown")
					&& error.indexOf("email address") > 0) {
				error = configurationContext
						.get(CredentialsKeys.ERROR_INVALID_LOGIN);
			}

			IShellBrandingContext shellBrandingContext = getContextProvider()
					.getContext(IShellBrandingContext.class);
			TransNotification notLogin = getToolkit()
					.createDirectNotification("notification", body);
			notLogin.show(
					getContextProvider().getContext(IImagesContext.class).get(CredentialsKeys.ERROR_IMAGE),
					error,null,null,null);
			GridData _gd = new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1);
			_gd.verticalIndent = 8;
			notLogin.setLayoutData(_gd);

			getToolkit().adjustForFullWidth(notLogin);
		}
		// Forces a fresh layout so the controls added above are sized and placed.
		parent.layout(true);
	}

	protected void createInputs(IAuthenticationContext authenticationContext,
			Composite body) {
		// The order matters: in the two-column grid each label is followed by its text field, so
		// login fills the first row pair and password the second. Only the password gets the macOS
		// top adjustment.
		createLogin(authenticationContext, body, false);
		createPassword(authenticationContext, body, true);
	}

	protected void createLogin(IAuthenticationContext authenticationContext,
			Composite body, boolean fromTop) {
		TransLabel label = getToolkit().createLocalizedMessageLabel(body,
				CredentialsKeys.LOGIN_LABEL);
		GridData labelLayout = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		// The login row gets a 10-pixel top gap; with fromTop on macOS it grows to 13.
		labelLayout.verticalIndent = 10;
		if (fromTop) {
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				labelLayout.verticalIndent += 3;
			}
		}
		label.setLayoutData(labelLayout);
		loginText = new Text(body, SWT.TRANSPARENT | SWT.BORDER);
		GridData loginTextLayout = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		loginTextLayout.widthHint = 100;
		loginTextLayout.horizontalIndent = 6;
		loginTextLayout.verticalIndent = 10;
		if (fromTop) {
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				loginTextLayout.verticalIndent += 3;
			}
		}

		loginText.setLayoutData(loginTextLayout);
		// The decoration stays hidden until validate reports a login error.
		loginError = new ControlDecoration(loginText, SWT.TOP | SWT.LEFT);
		loginError.hide();

		// Prefilling from the context keeps what was typed when the user comes back to this page.
		String login = authenticationContext.getLogin();
		if (login != null)
			loginText.setText(login);
		// Both listeners are added after the prefill, so setting the initial text does not trigger
		// a button refresh.
		loginText.addModifyListener(new AcceptModifyListener());
		loginText.addTraverseListener(new AcceptTraverseListener());
	}

	protected void createPassword(IAuthenticationContext authenticationContext,
			Composite body, boolean fromTop) {

		TransLabel label = getToolkit().createLocalizedMessageLabel(body,
				CredentialsKeys.PASSWORD_LABEL);
		GridData labelLayout = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		if (fromTop) {
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				labelLayout.verticalIndent = 3;
			}
		}
		label.setLayoutData(labelLayout);
		// SWT.PASSWORD masks the typed characters.
		passwordText = new Text(body, SWT.TRANSPARENT | SWT.PASSWORD | SWT.BORDER);
		GridData passwordTextLayout = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		passwordTextLayout.widthHint = 100;
		passwordTextLayout.horizontalIndent = 6;
		if (fromTop) {
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				passwordTextLayout.verticalIndent = 3;
			}
		}
		passwordText.setLayoutData(passwordTextLayout);
		passwordError = new ControlDecoration(passwordText, SWT.TOP | SWT.LEFT);
		passwordError.hide();

		String password = authenticationContext.getPassword();
		if (password != null)
			passwordText.setText(password);
		passwordText.addModifyListener(new AcceptModifyListener());
		passwordText.addTraverseListener(new AcceptTraverseListener());
	}

	/**
	 * Mutates and returns the same GridData; on other systems it is returned unchanged.
	 */
	protected GridData updateVerticalIndent(GridData compensateIndent) {
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			compensateIndent.verticalIndent = 6;
		}
		return compensateIndent;
	}

	protected boolean validate() {
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		// Both checks and both updates run before the result is computed, so each field's
		// decoration reflects its own state even when the other field fails.
		String loginError = checkLoginError(configurationContext);
		updateLoginError(loginError);
		String passwordError = checkPasswordError(configurationContext);
		updatePasswordError(passwordError);
		return (passwordError == null && loginError == null);
	}

	protected void updateLoginError(String loginError) {
		if (loginError != null) {
			this.loginError.setDescriptionText(loginError);
			// The standard error image is looked up from the registry only on the first error;
			// later calls reuse it.
			if (this.loginError.getImage() == null) {
				Image image = FieldDecorationRegistry.getDefault()
						.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
						.getImage();
				this.loginError.setImage(image);
			}
			this.loginError.show();
		} else {
			this.loginError.hide();
		}
	}

	protected String checkLoginError(
			IConfigurationContext configurationContext) {
		String error = null;
		// An empty login gives the required message; the email format check runs only when
		// VALIDATE_EMAIL_FORMAT is exactly Boolean.TRUE.
		if (loginText.getText().length() == 0) {
			error = configurationContext.get(CredentialsKeys.ERROR_LOGIN_REQUIRED);
		} else if (Boolean.TRUE.equals(configurationContext
				.get(CredentialsKeys.VALIDATE_EMAIL_FORMAT))) {
			if (!EmailAddress.isValidEmail(loginText.getText())) {
				error = configurationContext.get(CredentialsKeys.ERROR_LOGIN_NOT_AN_EMAIL);
			}
		}
		return error;
	}

	protected void updatePasswordError(String passwordError) {
		if (passwordError != null) {
			this.passwordError.setDescriptionText(passwordError);
			if (this.passwordError.getImage() == null) {
				Image image = FieldDecorationRegistry.getDefault()
						.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
						.getImage();
				this.passwordError.setImage(image);
			}
			this.passwordError.show();
		} else {
			this.passwordError.hide();
		}
	}

	protected String checkPasswordError(
			IConfigurationContext configurationContext) {
		String error = null;
		if (passwordText.getText().length() == 0) {
			error = configurationContext
					.get(CredentialsKeys.ERROR_PASSWORD_REQUIRED);
		} else if (passwordText.getText().length() < 
				configurationContext.get(CredentialsKeys.PASSWORD_MINIMUM_LENGTH)) {
			error = configurationContext
					.get(CredentialsKeys.ERROR_PASSWORD_TOO_SHORT);
		}
		return error;
	}

	protected final class AcceptModifyListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// Called on every keystroke so the container can re-evaluate its buttons, which in
			// turn runs validate through isComplete.
			getContainer().updateButtons();
		}

	}

	protected final class AcceptTraverseListener implements TraverseListener {

		@Override
		public void keyTraversed(TraverseEvent e) {
			// Only the Return key is handled; other traversals keep their default behaviour.
			if (e.detail == SWT.TRAVERSE_RETURN) {
				// The check and the forward move are queued to run after the current key event has
				// been handled, and the move happens only if both fields pass validation at that
				// point.
				e.widget.getDisplay().asyncExec(new Runnable() {
					@Override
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
