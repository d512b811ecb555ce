/*
 * Signs the user in, or registers them, against the server unless the authentication context
 * already reports a logged-in user. Both paths fetch the server's RSA public key when none is
 * cached, send the password RSA-encrypted and Base64-encoded in a "login" action, and parse the
 * reply into a LoginResponse. On success the wrapped response is stored, the context is marked
 * logged in and the user's database ID is copied into IUserContext. A CoreException instead
 * records a message and jumps to "invalid-credentials".
 */
package com.privavik.pulse.installer.processor.online.authentication;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IAuthenticationResponse;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.w3c.dom.Element;

@ContextConsumer(IAuthenticationContext.class)
@ContextProvider(IUserContext.class)
@ProcessorOn(required = "invalid-credentials")
public class ValidateCredentialsProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 50;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IAuthenticationContext ctx = getContextProvider()
				.getContext(IAuthenticationContext.class);
		// A context already marked logged in skips all requests and moves on.
		if (ctx.isLoggedIn()) {
			return SequenceResult.createNext();
		}
		LoginResponse response;
		try {
			switch (ctx.getMode()) {
			case LOGIN:
				response = login(ctx, false, monitor);
				break;
			case REGISTER:
				response = register(ctx, monitor);
				break;
			// Any other mode throws IllegalStateException, which is not caught below and so does
			// not lead to the invalid-credentials jump.
			default:
				throw new IllegalStateException(
						"Unexpected credentials mode [" + ctx.getMode() + "]");
			}
		} catch (CoreException e) {
			String displayMessage = e.getStatus().getMessage();
			// When the top status has no message but is a multi-status, the first child with a
			// non-empty message is used. For example, children "" and "Bad password" give "Bad
			// password". If no child has a message, the last child's message remains.
			if ((displayMessage == null || displayMessage.length() == 0)
					&& e.getStatus().isMultiStatus()) {
				for (IStatus eachChild : e.getStatus().getChildren()) {
					displayMessage = eachChild.getMessage();
					if (displayMessage != null && displayMessage.length() > 0)
						break;
				}
			}
			ctx.setPreviousAttemptResult(displayMessage);
			return createJumpResult("invalid-credentials");
		}
		// The response must be stored before the user ID is read below, because that ID is taken
		// back out through ctx.getResponse().
		ctx.setResponse(new AuthenticationResponse(response));
		ctx.setLoggedIn(true);

		getContextProvider().getContext(IUserContext.class)
				.setUserID(ctx.getResponse().getUserDBID());

		return SequenceResult.createNext();
	}

	/**
	 * keepOldAnonymousData is sent as the migrateAnonymousUser flag; runWithErrorHandling always
	 * passes false.
	 */
	protected LoginResponse login(IAuthenticationContext ctx,
			boolean keepOldAnonymousData, IProgressMonitor monitor)
			throws CoreException, DisconnectedException {
		LoginResponse response;
		RSAPublicKey publicKey = ctx.getPublicKey();
		// Progress units are 1 up front, 3 for the key request when no key is cached, 1 after
		// creating the request, 1 before and 5 after sending, and 1 after parsing. done() in the
		// finally block completes the rest, even when an exception leaves the method.
		SubMonitor sm = SubMonitor.convert(monitor,
				publicKey == null ? 14 : 11);
		sm.worked(1);
		try {
			if (publicKey == null) {
				publicKey = getPublicKey(sm.newChild(3));
				if (publicKey == null)
					throw new DisconnectedException();
				// Caching the key lets a later attempt in the same context skip the getPublicKey
				// request.
				ctx.setPublicKey(publicKey);
			}

			MaynstallActionRequest actionRequest = new MaynstallActionRequest();
			sm.worked(1);
			MaynstallActionResponse actionResponse;
			actionRequest.setAction("login");
			actionRequest.getRequestData().setAttribute(
					"_authenticate",
					Boolean.TRUE.toString());
			actionRequest.getRequestData().setAttribute(
					"username", ctx.getLogin());
			actionRequest.getRequestData().setAttribute(
					"password",
					encode(ctx.getPassword(), publicKey));
			actionRequest.getRequestData().setAttribute(
					"migrateAnonymousUser",
					String.valueOf(keepOldAnonymousData));

			// An invitation adds its invite ID. A REPLACE invitation also names the primary ID of
			// the candidate blueprint it replaces.
			if (ctx.getInvitationIfApplicable() != null) {
				actionRequest.getRequestData().setAttribute(
						"invite_id",
						ctx.getInvitationIfApplicable().getInviteID());
			}

			if (ctx.getInvitationIfApplicable() != null
					&& ClientInvitationAction.REPLACE.equals(ctx
							.getInvitationIfApplicable().getAction())) {
				// acknowledging that we are going to replace current local blueprint
				actionRequest.getRequestData().setAttribute(
						"replace_rmb_id",
						ctx.getInvitationIfApplicable().getCandidateBlueprint()
								.getPrimaryID());
			}

			actionRequest.getRequestData().setAttribute(
					"client_time",
					Long.toString(System.currentTimeMillis()));

			// This mapping decides the outcome upstream. HTTP errors, other I/O errors and remote
			// errors become CoreException, and so an invalid-credentials jump, while
			// UnknownHostException becomes DisconnectedException. UnknownHostException must be
			// caught before IOException, its superclass.
			try {
				sm.worked(1);
				actionResponse = actionRequest.execute();
			} catch (HttpErrorResponse e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			} catch (UnknownHostException e) {
				throw new DisconnectedException(e);
			} catch (IOException e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			} catch (RemoteCoreException e) {
				throw new CoreException(e.getStatus());
			} finally {
				// The 5 send units are reported in finally, whether the request succeeded or
				// threw.
				sm.worked(5);
			}

			try {
				// Any parsing failure, checked or not, is wrapped as CoreException so that it is
				// reported as an invalid-credentials message.
				response = LoginResponse.fromLoginActionResponse(
						actionResponse, false, false);
				sm.worked(1);
			} catch (Exception e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			}
		} finally {
			sm.done();
		}
		return response;
	}

	/**
	 * Registration follows the login path but sends display_name and is_registering instead of
	 * _authenticate and migrateAnonymousUser. It parses the reply with the second flag set to
	 * true.
	 */
	protected LoginResponse register(IAuthenticationContext ctx,
			IProgressMonitor monitor) throws CoreException,
			DisconnectedException {
		LoginResponse response;
		RSAPublicKey publicKey = ctx.getPublicKey();
		SubMonitor sm = SubMonitor.convert(monitor,
				publicKey == null ? 14 : 11);
		sm.worked(1);
		try {
			// A key fetched here is used for this request only and is not stored in the context.
			if (publicKey == null) {
				publicKey = getPublicKey(sm.newChild(3));
				if (publicKey == null)
					throw new DisconnectedException();
			}

			MaynstallActionRequest actionRequest = new MaynstallActionRequest();
			actionRequest.setAction("login");
			actionRequest.getRequestData().setAttribute(
					"username", ctx.getLogin());
			actionRequest.getRequestData().setAttribute(
					"display_name",
					ctx.getDisplayName());
			actionRequest.getRequestData().setAttribute(
					"password",
					encode(ctx.getPassword(), publicKey));
			actionRequest.getRequestData().setAttribute(
					"is_registering",
					Boolean.TRUE.toString());
			actionRequest.getRequestData().setAttribute(
					"client_time",
					Long.toString(System.currentTimeMillis()));

			sm.worked(1);
			MaynstallActionResponse actionResponse;
			
			ClientInvitation invitationIfApplicable = ctx.getInvitationIfApplicable();
			if (invitationIfApplicable != null) {
				actionRequest.getRequestData().setAttribute(
						"invite_id",
						invitationIfApplicable.getInviteID());
			}
			
			if (invitationIfApplicable != null
					&& ClientInvitationAction.REPLACE.equals(invitationIfApplicable
							.getAction())) {
				// acknowledging that we are going to replace the current local blueprint
				actionRequest.getRequestData().setAttribute(
						"replace_rmb_id",
						invitationIfApplicable
								.getCandidateBlueprint().getPrimaryID());
			}
			
			// The mapping matches login: remote, HTTP and other I/O errors become CoreException,
			// and an unknown host becomes DisconnectedException.
			try {
				sm.worked(1);
				actionResponse = actionRequest.execute();
			} catch (RemoteCoreException e) {
				throw new CoreException(e.getStatus());
			} catch (HttpErrorResponse e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			} catch (UnknownHostException e) {
				throw new DisconnectedException(e);
			} catch (IOException e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			} finally {
				sm.worked(5);
			}

			try {
				response = LoginResponse.fromLoginActionResponse(
						actionResponse, true, false);
				sm.worked(1);
			} catch (Exception e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			}
		} finally {
			sm.done();
		}
		return response;
	}

	/**
	 * Encrypts the UTF-8 bytes of the password with RSA and PKCS#1 v1.5 padding and returns them
	 * as Base64. That padding limits input to the modulus length minus 11 bytes, for example 245
	 * bytes for a 2048-bit key. Any failure is rethrown as RuntimeException, which escapes the
	 * invalid-credentials handling.
	 */
	private String encode(String password, RSAPublicKey publicKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return Base64.encodeBase64String(cipher.doFinal(password
					.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Requests the server's key. An HTTP error response becomes CoreException, and any other I/O
	 * error, an unknown host included, becomes DisconnectedException.
	 */
	private RSAPublicKey getPublicKey(IProgressMonitor monitor)
			throws CoreException, DisconnectedException {
		MaynstallActionRequest actionRequest = new MaynstallActionRequest();
		MaynstallActionResponse actionResponse;
		actionRequest.setAction("getPublicKey");
		try {
			actionResponse = actionRequest.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (IOException e) {
			throw new DisconnectedException(e);
		}

		String publicKeyStr = actionResponse.getResponseData().getAttribute(
				"public_key");
		// A missing key attribute, or one without a colon, yields null, which both callers turn
		// into DisconnectedException.
		if (publicKeyStr == null)
			return null;
		// key is sent as "<modulus>:<exponent>" in hex
		int ix = publicKeyStr.indexOf(':');
		if (ix < 0)
			return null;
		String modulusStr = publicKeyStr.substring(0, ix);
		String exponentStr = publicKeyStr.substring(ix + 1);
		// Both parts are hex; for example "c5:10001" gives modulus 0xc5 and exponent 0x10001
		// (65537). A part that is not valid hex throws NumberFormatException, which escapes
		// unwrapped.
		BigInteger modulus = new BigInteger(modulusStr, 16);
		BigInteger exponent = new BigInteger(exponentStr, 16);

		KeyFactory keyFactory;
		try {
			// RSA is an algorithm every Java platform must provide, so this wrap covers a case the
			// platform rules out.
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		try {
			return (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(
					modulus, exponent));
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Read-only adapter that exposes the LoginResponse through IAuthenticationResponse. Each
	 * getter reads the wrapped response on every call, and the login ID is the user's email.
	 */
	private static final class AuthenticationResponse implements
			IAuthenticationResponse {

		private LoginResponse response;

		public AuthenticationResponse(LoginResponse response) {
			this.response = response;
		}

		@Override
		public int getUserDBID() {
			return response.getUser().getId();
		}

		@Override
		public String getUserLoginID() {
			return response.getUser().getEmail();
		}

		@Override
		public boolean isAnonymous() {
			return response.getUser().isAnonymous();
		}

		@Override
		public String getInvitationBlueprintID() {
			return response.getInviteBlueprintID();
		}

		@Override
		public Set<Integer> getInvitationExtraSoftwareIDs() {
			return response.getInviteInitialSoftwareIds();
		}

		@Override
		public String getDirectLaunchBlueprintID() {
			return response.getDirectLaunchBlueprintOriginalID();
		}

		@Override
		public Set<Integer> getDirectLaunchExtraSoftwareIDs() {
			return response.getDirectInitialSoftwareIds();
		}

		/**
		 * The description lists the class, user ID, anonymous flag and invitation blueprint ID,
		 * with an empty string when that ID is null; the login email is not included.
		 */
		@Override
		public String toString() {
			return "["
					+ ("{Class:" + getClass().getName() + "}, "
							+ "{userid:" + getUserDBID() + "}," + "{anonymous:"
							+ isAnonymous() + "}," + "{inviteblueprint:"
							+ (getInvitationBlueprintID() != null ? getInvitationBlueprintID()
									: "") + "}")
					+ "]";
		}

	}

	/**
	 * The status message is passed through unchanged as the simple description, and true is
	 * returned for every status.
	 */
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext ctx) {
		ctx.setSimpleErrorDescription(status.getMessage());
		return true;
	}

}
