/*
 * Stores sign-in state as key-value entries of the inherited context data, one key per setter, and
 * reads some entries with fallbacks: login and password come from the unattended settings context
 * when not set here, the invitation comes from the invitation context, and the mode defaults to
 * LOGIN. The logged-in flag reads false until setLoggedIn(true) is stored. validate always reports
 * OK, so this context never blocks a step.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IAuthenticationResponse;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

import java.security.interfaces.RSAPublicKey;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The sign-in state as key-value entries of the context data: what the credential pages enter
 * (in an unattended run, the response file's login and password; the invitation retrieved), what
 * the server answered. The mode is LOGIN until set, and the user is not logged in until the
 * server's answer says so.
 */
@ContextConsumer({ IUnattendedSettingsContext.class, IInvitationContext.class })
public class AuthenticationContextImpl extends TypedContext implements IAuthenticationContext {

	private static final String MODE = "mode";
	// Keys of the context data; LOGIN and PASSWORD are also the names looked up in the unattended
	// settings.
	private static final String LOGIN = "login";
	private static final String DISPLAY_NAME = "display.name";
	private static final String PASSWORD = "password";
	private static final String LOGGED_IN = "logged.in";
	private static final String INVITATION = "invitation";
	private static final String PREVIOUS_ATTEMPT = "previous.attempt";
	private static final String RESPONSE = "response";
	private static final String PUBLIC_KEY = "public.key";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public void setMode(AuthenticationMode mode) {
		data.setData(MODE, mode);
	}

	public AuthenticationMode getMode() {
		AuthenticationMode mode = (AuthenticationMode) data.getData(MODE);
		// A missing entry counts as LOGIN, so this getter never returns null.
		return mode == null ? AuthenticationMode.LOGIN : mode;
	}

	public void setLogin(String login) {
		data.setData(LOGIN, login);
	}

	public String getLogin() {
		String login = (String) data.getData(LOGIN);
		// A value set here wins; only a null entry falls back to the unattended setting of the
		// same name, which may itself be null.
		return login != null ? login : getUnattendedSetting(LOGIN);
	}

	public void setDisplayName(String displayName) {
		data.setData(DISPLAY_NAME, displayName);
	}

	public String getDisplayName() {
		return (String) data.getData(DISPLAY_NAME);
	}

	public void setPassword(String password) {
		data.setData(PASSWORD, password);
	}

	public String getPassword() {
		String password = (String) data.getData(PASSWORD);
		return password != null ? password : getUnattendedSetting(PASSWORD);
	}

	private String getUnattendedSetting(String name) {
		// With no unattended settings context the result is null rather than an exception, so an
		// interactive run simply has no fallback.
		IUnattendedSettingsContext settings = contextProvider.getContext(IUnattendedSettingsContext.class);
		return settings == null ? null : settings.getSetting(name);
	}

	public boolean isLoggedIn() {
		// Comparing against Boolean.TRUE makes an unset entry read as false.
		return Boolean.TRUE.equals(data.getData(LOGGED_IN));
	}

	public void setLoggedIn(boolean loggedIn) {
		data.setData(LOGGED_IN, Boolean.valueOf(loggedIn));
	}

	public ClientInvitation getInvitationIfApplicable() {
		ClientInvitation invitation = (ClientInvitation) data.getData(INVITATION);
		// Only when no invitation was set here does it ask the invitation context for the one it
		// retrieved.
		return invitation != null ? invitation : contextProvider.getContext(IInvitationContext.class).getInvitation();
	}

	public void setInvitationIfApplicable(ClientInvitation invitation) {
		data.setData(INVITATION, invitation);
	}

	public String getPreviousAttemptResult() {
		return (String) data.getData(PREVIOUS_ATTEMPT);
	}

	public void setPreviousAttemptResult(String result) {
		data.setData(PREVIOUS_ATTEMPT, result);
	}

	public IAuthenticationResponse getResponse() {
		return (IAuthenticationResponse) data.getData(RESPONSE);
	}

	public void setResponse(IAuthenticationResponse response) {
		data.setData(RESPONSE, response);
	}

	public RSAPublicKey getPublicKey() {
		return (RSAPublicKey) data.getData(PUBLIC_KEY);
	}

	public void setPublicKey(RSAPublicKey key) {
		data.setData(PUBLIC_KEY, key);
	}
}
