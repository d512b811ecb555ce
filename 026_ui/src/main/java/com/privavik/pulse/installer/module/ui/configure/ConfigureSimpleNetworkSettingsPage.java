/*
 * Builds an installer wizard page where the user enters a proxy server, port, user name and
 * password after a network test, then writes them into the simple network settings context. The
 * page reads the test results context to choose between a proxy-authentication-required view
 * (response code 407) and a no-connectivity view. That choice changes the credentials label, the
 * optional details notification, the initial focus and the credential rules. Fields are prefilled
 * from the settings context, and each edit asks the container to refresh its buttons, which
 * reaches isComplete and so validate. validate sets the serverHost field as a side effect, and
 * goForward reads that field, so validation has to run before the values are saved.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Simple Network Configuration Page
 */
@ConfigurationConsumer(ConfigureSimpleNetworkSettingsKeys.class)
@ContextConsumer(ISimpleNetworkSettingsTestResultsContext.class)
public class ConfigureSimpleNetworkSettingsPage extends TitledContentPage {
	/**
	 * Lower bound of the spinner; 0 also serves as the "no port entered" value, because validate
	 * rejects a selection of 0.
	 */
	private static final int MIN_PORT = 0;

	/**
	 * Largest port number that fits the 16-bit TCP/UDP port field.
	 */
	private static final int MAX_PORT = 65535;

	/**
	 * Markers at the bottom-left of each input, shown or hidden by validate with an error or
	 * warning image and localized text.
	 */
	private ControlDecoration userNameDecorator;
	private ControlDecoration passwordDecorator;
	private ControlDecoration serverDecorator;
	private ControlDecoration portDecorator;

	private Text serverText;
	private Spinner portSpinner;
	private Text userNameText;
	private Text passwordText;
	
	/**
	 * Trimmed server text from the last validate call that found non-blank server text; it is not
	 * cleared when the field is emptied, but goForward only reads it after a passing validation,
	 * which requires server text.
	 */
	private String serverHost;

	/**
	 * Constructor.
	 */
	public ConfigureSimpleNetworkSettingsPage() {
		super(ConfigureSimpleNetworkSettingsKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		// The result chosen here fixes the layout only; validate derives it again from the context
		// on every call.
		ISimpleNetworkSettingsTestResultsContext resultsContext = getContextProvider()
				.getContext(ISimpleNetworkSettingsTestResultsContext.class);

		NetworkTestResult result = NetworkTestResult.from(resultsContext);

		TransComposite networkComposite = new TransComposite(
				"networksettings", (ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), parent,
				branding.isFlatTheme()); //$NON-NLS-1$
		// Four columns: the server label, server text, port label and port spinner share one row,
		// and every other row fills all four through spans.
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		networkComposite.setLayout(layout);
		networkComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				true));

		// main instructions label
		TransLabel descriptionLabel = getToolkit()
				.createLocalizedMessageLabel(networkComposite,
						ConfigureSimpleNetworkSettingsKeys.DESCRIPTION, branding.isFlatTheme());
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false, 4, 1));

		getToolkit().adjustForFullWidth(descriptionLabel);

		// server text box

		TransLabel serverLabel = getToolkit().createLocalizedMessageLabel(
				networkComposite,
				ConfigureSimpleNetworkSettingsKeys.SERVER, branding.isFlatTheme());
		GridData serverLabelData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		serverLabelData.verticalIndent = 8;
		serverLabel.setLayoutData(serverLabelData);

		// Each edit here triggers a button refresh, so the Next button follows the server rule in
		// validate.
		serverText = getToolkit().createDirectText(networkComposite, "",
				SWT.BORDER);
		GridData indentData = getIndentData();
		indentData.verticalIndent = 8;
		serverText.setLayoutData(indentData);
		serverText.addModifyListener(new UpdateButtonsModifyListener());

		serverDecorator = new ControlDecoration(serverText, SWT.BOTTOM
				| SWT.LEFT);

		// port number

		TransLabel portLabel = getToolkit().createLocalizedMessageLabel(
				networkComposite,
				ConfigureSimpleNetworkSettingsKeys.PORT, branding.isFlatTheme());
		GridData portLabelData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		portLabelData.verticalIndent = 8;
		portLabel.setLayoutData(portLabelData);

		// The selection is set to 0 before the range is applied, which leaves the port
		// blank-equivalent until prefill or user input changes it.
		portSpinner = new Spinner(networkComposite, SWT.BORDER);
		GridData portSpinnerData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		portSpinnerData.horizontalIndent = 6;
		portSpinnerData.verticalIndent = 8;
		portSpinner.setSelection(MIN_PORT);
		portSpinner.setLayoutData(portSpinnerData);
		portSpinner.setMinimum(MIN_PORT);
		portSpinner.setMaximum(MAX_PORT);
		// Page Up and Page Down move the port by 100, e.g. from 8080 to 8180.
		portSpinner.setPageIncrement(100);
		portSpinner.addModifyListener(new UpdateButtonsModifyListener());

		portDecorator = new ControlDecoration(portSpinner, SWT.BOTTOM
				| SWT.LEFT);

		TransLabel credentialsLabel;
		// Any result other than PROXY_AUTH_REQUIRED falls through to the no-connectivity wording.
		switch (result) {
		case PROXY_AUTH_REQUIRED:
			credentialsLabel = getToolkit().createLocalizedMessageLabel(
					networkComposite,
					ConfigureSimpleNetworkSettingsKeys.CREDENTIALS_PROXY_AUTH_REQUIRED_MESSAGE,
					branding.isFlatTheme());
			break;

		case NO_CONNECTIVITY:
		default:
			credentialsLabel = getToolkit().createLocalizedMessageLabel(
					networkComposite,
					ConfigureSimpleNetworkSettingsKeys.CREDENTIALS_NO_CONNECTIVITY_MESSAGE, branding.isFlatTheme());
			break;
		}
		GridData credentialsLabelData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 4, 1);
		credentialsLabelData.verticalIndent = 12;
		credentialsLabel.setLayoutData(credentialsLabelData);
		getToolkit().adjustForFullWidth(credentialsLabel);

		// user name text box

		getToolkit().createLocalizedMessageLabel(
				networkComposite,
				ConfigureSimpleNetworkSettingsKeys.USER_NAME, branding.isFlatTheme()).setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false));

		userNameText = getToolkit().createDirectText(networkComposite, "",
				SWT.BORDER);
		// Spanning three columns lets the user name field fill the rest of the row after its
		// label.
		userNameText.setLayoutData(getSpanningIndentData());
		userNameText.addModifyListener(new UpdateButtonsModifyListener());

		userNameDecorator = new ControlDecoration(userNameText, SWT.BOTTOM
				| SWT.LEFT);

		// password text box

		getToolkit().createLocalizedMessageLabel(
				networkComposite,
				ConfigureSimpleNetworkSettingsKeys.PASSWORD, branding.isFlatTheme())
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		passwordText = getToolkit().createDirectText(networkComposite, "",
				SWT.BORDER | SWT.PASSWORD);
		passwordText.setText(""); //$NON-NLS-1$
		passwordText.setLayoutData(getSpanningIndentData());
		passwordText.addModifyListener(new UpdateButtonsModifyListener());

		passwordDecorator = new ControlDecoration(passwordText, SWT.BOTTOM
				| SWT.LEFT);

		// The same settings context supplies the prefill values here and receives the edited
		// values in goForward.
		ISimpleNetworkSettingsContext dataContext = getContextProvider()
				.getContext(ISimpleNetworkSettingsContext.class);

		// creating details area only if the proxy request is not being
		// prepopulated
		if (!dataContext.isPrepopulatingProxyRequest()) {
			createDetailsArea(result, networkComposite);
		}

		// Only non-empty values overwrite the empty defaults, so a missing server leaves the field
		// blank and validation reports it as required.
		String proxyServer = dataContext.getProxyServer();
		if (proxyServer != null && proxyServer.length() > 0) {
			serverText.setText(proxyServer);
		}
		int proxyPort = dataContext.getProxyPort();
		// An out-of-range stored port, e.g. -1, is ignored, leaving the spinner at 0 so validation
		// shows "port is required".
		if (proxyPort >= MIN_PORT && proxyPort <= MAX_PORT) {
			portSpinner.setSelection(proxyPort);
		}
		String proxyUserName = dataContext.getProxyUserName();
		if (proxyUserName != null && proxyUserName.length() > 0) {
			userNameText.setText(proxyUserName);
		}
		// The password field is always set, to the stored value or to an empty string.
		String proxyPassword = dataContext.getProxyPassword();
		if (proxyPassword != null && proxyPassword.length() > 0) {
			passwordText.setText(proxyPassword);
		} else {
			passwordText.setText(""); //$NON-NLS-1$
		}

		// Add listeners

		serverText.addTraverseListener(new SetFocusTraverseListener(portSpinner));
		// Together with the server listener above, Return moves focus from server to port to user
		// name to password, and Return in the password field tries to advance the wizard.
		portSpinner.addTraverseListener(new SetFocusTraverseListener(userNameText));
		userNameText.addTraverseListener(new SetFocusTraverseListener(passwordText));
		passwordText.addTraverseListener(new GoForwardTraverseListener());

		// set initial page focus
		if (result == NetworkTestResult.PROXY_AUTH_REQUIRED) {
			// With authentication required, the server is usually already known, so focus goes to
			// the credentials; otherwise it starts at the server field.
			userNameText.setFocus();
		} else {
			serverText.setFocus();
		}

		// validate and show any error/warning messages
		validate(true);
	}

	/**
	 * Adds a full-width notification under the fields, picked from the same test result; it
	 * receives a name, an image key, a message key and three null arguments.
	 */
	protected void createDetailsArea(NetworkTestResult result, Composite parent) {
		TransNotification notification;

		switch (result) {
		case PROXY_AUTH_REQUIRED:
			notification = getToolkit().createLocalizedNotification("proxyauth", parent,
					ConfigureSimpleNetworkSettingsKeys.DETAILS_AUTHENTICATION_REQUIRED_IMAGE,
					ConfigureSimpleNetworkSettingsKeys.DETAILS_PROXY_AUTH_REQUIRED_MESSAGE,
					null, null, null, branding.isFlatTheme());
			break;

		case NO_CONNECTIVITY:
		default:
			notification = getToolkit().createLocalizedNotification("noconnectivity", parent,
					ConfigureSimpleNetworkSettingsKeys.DETAILS_NO_CONNECTIVITY_IMAGE,
					ConfigureSimpleNetworkSettingsKeys.DETAILS_NO_CONNECTIVITY_MESSAGE,
					null, null, null, branding.isFlatTheme());
			break;
		}

		// Spans all four columns and grabs spare vertical space, so the notification fills the
		// area below the inputs.
		GridData notificationData = new GridData(SWT.FILL, SWT.TOP, true,
				true, 4, 1);
		notificationData.verticalIndent = 8;
		notification.setLayoutData(notificationData);
	}

	/**
	 * Returns a GridData configured to have a hanging indent with a span of 3.
	 * 
	 * @return GridData
	 */
	private GridData getSpanningIndentData() {

		// Adds a three-column span to the shared indent layout, matching the label-plus-input rows
		// for user name and password.
		GridData indentData = getIndentData();
		indentData.horizontalSpan = 3;
		return indentData;
	}

	/**
	 * Returns a GridData configured to have a hanging indent.
	 * 
	 * @return GridData
	 */
	private GridData getIndentData() {

		// The 6-pixel indent matches the port spinner's indent so the inputs line up, and
		// widthHint 100 sets the preferred width while FILL lets the field stretch.
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 6;
		data.widthHint = 100;
		return data;
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public SequenceResult goBackward() {
		// Going back saves nothing and reports "no-new-data" to the parent sequence.
		return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT,
				"no-new-data"); //$NON-NLS-1$
	}

	@Override
	public SequenceResult goForward() {
		// On failed validation the method returns null instead of a jump, and the settings context
		// is left unchanged.
		if (!validate(true)) {
			return null;
		}

		ISimpleNetworkSettingsContext dataContext = getContextProvider()
				.getContext(ISimpleNetworkSettingsContext.class);

		// Uses serverHost captured by the validate call just above rather than re-reading the
		// text; blank user name or password is stored as null.
		dataContext.setProxyServer(nullOrTrimmed(serverHost));
		dataContext.setProxyPort(portSpinner.getSelection());
		dataContext.setProxyUserName(nullOrTrimmed(userNameText.getText()));
		dataContext.setProxyPassword(nullOrTrimmed(passwordText.getText()));
		return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT,
				"new-data"); //$NON-NLS-1$
	}

	/**
	 * Returns a trimmed string if not <code>null</code> or non-blank. If
	 * <code>null</code> or blank, <code>null</code> is returned.
	 * 
	 * @param value
	 * @return Trimmed string, otherwise <code>null</code>.
	 */
	private String nullOrTrimmed(String value) {
		// Example: "  proxy  " becomes "proxy", while "   " and null both become null.
		if (value == null) {
			return null;
		} else {
			String trimmed = value.trim();
			if (trimmed.length() == 0) {
				return null;
			} else {
				return trimmed;
			}
		}
	}

	@Override
	public boolean isComplete() {
		// Passing false still runs the full validation, so the decorators update on every button
		// refresh.
		return validate(false);
	}

	/**
	 * Validates the page against the current network test result.
	 * 
	 * @param showErrors
	 * @return true if data is valid. Otherwise false.
	 */
	public boolean validate(boolean showErrors) {
		ISimpleNetworkSettingsTestResultsContext resultsContext = getContextProvider()
				.getContext(ISimpleNetworkSettingsTestResultsContext.class);

		// The boolean is not forwarded; the check depends only on the widgets and the freshly
		// derived test result.
		return validate(NetworkTestResult.from(resultsContext));
	}

	/**
	 * Validates data and display any error and warnings in
	 * {@link ControlDecoration}s.
	 * 
	 * @param result
	 * @return true if data is valid. Otherwise false.
	 */
	private boolean validate(NetworkTestResult result) {
		IConfigurationContext configContext = getContextProvider()
		.getContext(IConfigurationContext.class);
		boolean returnValue = true;

		if (hasContent(serverText.getText())) {
			serverHost = serverText.getText().trim();
			if (serverHost.contains("://")) {
				returnValue = false;
			}

			if (returnValue) {
				serverDecorator.hide();
			} else {
				showDecorator(serverDecorator,
						ConfigureSimpleNetworkSettingsKeys.ERROR_NOT_VALID_SERVER,
						FieldDecorationRegistry.DEC_ERROR, configContext);
			}
		} else {
			showDecorator(serverDecorator,
					ConfigureSimpleNetworkSettingsKeys.ERROR_SERVER_IS_REQUIRED,
					FieldDecorationRegistry.DEC_ERROR, configContext);
			returnValue = false;
		}

		// A port of 0 counts as missing; any value from 1 to 65535 passes.
		if (portSpinner.getSelection() == 0) {
			showDecorator(portDecorator,
					ConfigureSimpleNetworkSettingsKeys.ERROR_PORT_IS_REQUIRED,
					FieldDecorationRegistry.DEC_ERROR, configContext);
			returnValue = false;
		} else {
			portDecorator.hide();
		}

		boolean userNameHasContent = hasContent(userNameText.getText());
		boolean passwordHasContent = hasContent(passwordText.getText());

		// Only PROXY_AUTH_REQUIRED can fail on credentials: both blank is an error, one blank
		// gives a warning on the blank field but still passes, and both filled clears both
		// markers.
		switch (result) {
		case PROXY_AUTH_REQUIRED:
			// proxy authentication is required, so require at least a user
			// name or password up-front
			if (userNameHasContent && passwordHasContent) {
				userNameDecorator.hide();
				passwordDecorator.hide();
			} else if (!userNameHasContent && !passwordHasContent) {
				showDecorator(userNameDecorator,
						ConfigureSimpleNetworkSettingsKeys.ERROR_USERNAME_OR_PASSWORD_REQUIRED,
						FieldDecorationRegistry.DEC_ERROR, configContext);
				showDecorator(passwordDecorator,
						ConfigureSimpleNetworkSettingsKeys.ERROR_USERNAME_OR_PASSWORD_REQUIRED,
						FieldDecorationRegistry.DEC_ERROR, configContext);
				returnValue = false;
			} else if (passwordHasContent) {
				showDecorator(userNameDecorator,
						ConfigureSimpleNetworkSettingsKeys.WARNING_USER_NAME_IS_OFTEN_REQUIRED,
						FieldDecorationRegistry.DEC_WARNING, configContext); 
				passwordDecorator.hide();
			} else {
				userNameDecorator.hide();
				showDecorator(passwordDecorator,
						ConfigureSimpleNetworkSettingsKeys.WARNING_PASSWORD_IS_OFTEN_REQUIRED,
						FieldDecorationRegistry.DEC_WARNING, configContext); 
			}
			break;

		case NO_CONNECTIVITY:
		default:
			// issue a warning if either the username or password is missing
			if (userNameHasContent != passwordHasContent) {
				// Only one field has content here, so the warning goes on the empty field and the
				// filled one is cleared.
				if (passwordHasContent) {
					showDecorator(userNameDecorator,
							ConfigureSimpleNetworkSettingsKeys.WARNING_USER_NAME_IS_OFTEN_REQUIRED,
							FieldDecorationRegistry.DEC_WARNING, configContext); 
				} else {
					userNameDecorator.hide();
				}
				if (userNameHasContent) {
					showDecorator(passwordDecorator,
							ConfigureSimpleNetworkSettingsKeys.WARNING_PASSWORD_IS_OFTEN_REQUIRED,
							FieldDecorationRegistry.DEC_WARNING, configContext); 
				} else {
					passwordDecorator.hide();
				}
			} else {
				userNameDecorator.hide();
				passwordDecorator.hide();
			}
			break;
		}

		// True only when server, port and, for proxy authentication, at least one credential
		// passed; warnings never make it false.
		return returnValue;
	}

	/**
	 * Shows the decorator with the text from the given key and the image for
	 * the given id.
	 * 
	 * @param decoration
	 * @param key
	 * @param fieldDecorationId
	 * @param configContext
	 */
	private void showDecorator(ControlDecoration decoration, TextKey key, String fieldDecorationId,
			IConfigurationContext configContext) {

		// The message comes from the configuration context by key, and the image comes from
		// JFace's shared FieldDecorationRegistry for the given id, such as DEC_ERROR or
		// DEC_WARNING.
		decoration.setDescriptionText(configContext.get(key));
		decoration.setImage(FieldDecorationRegistry.getDefault()
				.getFieldDecoration(fieldDecorationId).getImage());
		decoration.show();
	}

	/**
	 * Check to see if the given text is "empty" or not.
	 * 
	 * @param text
	 * @return true if text has content
	 */
	private boolean hasContent(String text) {
		// Whitespace-only text counts as empty, matching how nullOrTrimmed turns it into null.
		if (text != null && text.trim().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Causes a ModifyListener to run whenever text or selection changes are
	 * made to the various widgets on the page. This allows the wizard's "Next"
	 * button to be updated accordingly.
	 * 
	 */
	private final class UpdateButtonsModifyListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// The container queries the page again, through isComplete, to enable or disable
			// navigation.
			getContainer().updateButtons();
		}
	}

	/**
	 * Takes the "Return" key as an indication to attempt to move to the next
	 * page.
	 * 
	 */
	private final class GoForwardTraverseListener implements TraverseListener {

		@Override
		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				// The work is deferred until after the current key event is handled, and
				// completeness is checked again when the runnable runs.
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

	/**
	 * Takes the "Return" key as an indication to move to the next field.
	 * 
	 */
	public class SetFocusTraverseListener implements TraverseListener {

		/**
		 * The control that receives focus when Return is pressed in the widget this listener is
		 * attached to.
		 */
		private final Control control;

		public SetFocusTraverseListener(Control control) {
			super();

			this.control = control;
		}

		@Override
		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.widget.getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						// The runnable runs later, so the target may have been disposed in the
						// meantime; in that case focus is not moved.
						if (!control.isDisposed()) {
							control.setFocus();
						}
					}
				});
			}
		}
	}
	
	/**
	 * The two page views, derived only from the HTTP response code held in the test results
	 * context.
	 */
	protected enum NetworkTestResult {
		NO_CONNECTIVITY, PROXY_AUTH_REQUIRED;

		/**
		 * Creates a {@link NetworkTestResult} based on the response code
		 * 
		 * @param resultsContext
		 * @return never null
		 */
		public static NetworkTestResult from(
				ISimpleNetworkSettingsTestResultsContext resultsContext) {
			// 407: proxy authentication required
			if (407 == resultsContext
					.getResponseCode()) {
				// Any code other than 407, including a success code, maps to NO_CONNECTIVITY.
				return PROXY_AUTH_REQUIRED;
			} else {
				return NO_CONNECTIVITY;
			}
		}
	}
}
