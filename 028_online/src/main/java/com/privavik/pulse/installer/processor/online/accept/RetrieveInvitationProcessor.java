/*
 * Fetches the invitation whose ID is given by a system property and stores it in
 * IInvitationContext for later steps. Both a missing property and a failed retrieval end in a
 * CoreException, and describeError then sets the configured text as the description.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

@ConfigurationConsumer(RetrieveInvitationKeys.class)
@ContextConsumer(IConfigurationContext.class)
@ContextProvider(IInvitationContext.class)
public class RetrieveInvitationProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 50;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		String invitationId = System.getProperty("com.privavik.pulse.client.accept.invite.id");
		// A missing property fails before any context is read or written.
		if (invitationId == null) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.processor.online",
					"Expected to have an invitation specified via com.privavik.pulse.client.accept.invite.id"));
		}

		IInvitationContext invitationContext = getContextProvider()
				.getContext(IInvitationContext.class);
		try {
			// If retrieval fails, the invitation context is left unset.
			ClientInvitation invitation = ClientInvitation
					.retrieve(invitationId);
			invitationContext.setInvitation(invitation);
		} catch (CoreException e) {
			// Wraps the retrieval failure in a MultiStatus whose message names the ID; for
			// example, ID 42 gives "Unable to find invitation with ID [42]".
			MultiStatus status = new MultiStatus(
					"com.privavik.pulse.installer.processor.online",
					0,
					"Unable to find invitation with ID [" + invitationId + "]",
					null);
			// Merging keeps the original status as a child, so its detail and severity still reach
			// the thrown exception.
			status.merge(e.getStatus());
			throw new CoreException(status);
		}
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus input,
			IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		// The input status is ignored; the description always comes from the configured
		// ERROR_DESCRIPTION key.
		errorContext.setSimpleErrorDescription(configurationContext
				.get(RetrieveInvitationKeys.ERROR_DESCRIPTION));
		return true;
	}

}
