/*
 * Fetches from the server the blueprint whose ID is in the authentication response and stores it
 * in three contexts: invitation blueprint, source profile meta (tagged as coming from the server)
 * and blueprint title. The lookup is tried up to five times. A CoreException on the last try
 * propagates, and describeError then supplies the configured text. The authentication context must
 * already hold a response before this runs.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInvitationBlueprintContext;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintServerLookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ConfigurationConsumer(RetrieveInvitationBlueprintKeys.class)
@ContextConsumer({ IAuthenticationContext.class, IInvitationContext.class,
		IConfigurationContext.class })
@ContextProvider({ IInvitationBlueprintContext.class,
		ISourceProfileBlueprintMetaContext.class,
		IBlueprintTitleContext.class })
public class RetrieveInvitationBlueprintProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 50;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// Six ticks in total: one for reading the ID and five for a successful lookup.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 6);
		IAuthenticationContext authenticationContext = getContextProvider()
				.getContext(IAuthenticationContext.class);
		String invitationBlueprintID = authenticationContext.getResponse()
				.getInvitationBlueprintID();
		subMonitor.worked(1);

		IInvitationBlueprintContext invitationBlueprintContext = getContextProvider()
				.getContext(IInvitationBlueprintContext.class);

		// The counter drops at the start of each try, so attempts equals 0 inside the catch
		// exactly when the fifth try has just failed.
		int attempts = 5;

		while (attempts > 0) {
			try {
				attempts--;

				// Only a CoreException is retried; any other exception leaves the loop on its
				// first occurrence. Contexts set before such a throw keep their values.
				IClientBlueprintMeta blueprint = ClientBlueprintServerLookup
						.lookupBlueprint(invitationBlueprintID);
				invitationBlueprintContext.setBlueprint(blueprint);

				ISourceProfileBlueprintMetaContext metaContext = getContextProvider()
						.getContext(ISourceProfileBlueprintMetaContext.class);
				metaContext.setBlueprintMeta(blueprint,
						ISourceProfileBlueprintMetaContext.BlueprintSource.SERVER);

				IBlueprintTitleContext titleContext = getContextProvider()
						.getContext(IBlueprintTitleContext.class);
				titleContext.setBlueprintTitle(blueprint.getBranding()
						.getTitle(), false);
				// After a success, break skips the remaining tries.
				subMonitor.worked(5);
				break;
			} catch (CoreException e) {
				// After each failure, the remaining work is reset to 8 and 3 of it are consumed;
				// SubMonitor scales this to 3/8 of what is left, so progress moves forward without
				// overrunning.
				subMonitor.setWorkRemaining(8);
				subMonitor.worked(3);
				// The next try starts at once, with no delay.
				if (attempts == 0)
					throw e;
			}
		}
		// Marks any unused ticks as done, whichever path left the loop.
		subMonitor.done();
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus input,
			IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext
				.get(RetrieveInvitationBlueprintKeys.ERROR_DESCRIPTION));
		return true;
	}

}
