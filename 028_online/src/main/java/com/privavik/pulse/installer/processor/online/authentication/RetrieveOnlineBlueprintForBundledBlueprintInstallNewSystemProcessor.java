/*
 * Picks the source-profile blueprint for an install that starts from a bundled blueprint. It asks
 * the server for the user's blueprints and lets scanBlueprintsForLocalVersions turn them into
 * candidates. It then runs the optional choose-online-blueprint branch, takes a lone candidate
 * when no branch is configured, or falls back to a server lookup of the bundled primary ID. The
 * result goes into ISourceProfileBlueprintMetaContext, with CLIENT as the source for a
 * ClientBlueprint and SERVER otherwise.
 */
package com.privavik.pulse.installer.processor.online.authentication;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IOnlineCandidateBlueprintsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext.BlueprintSource;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintServerLookup;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * When starting an install based on a bundled blueprint, looks up the user's
 * blueprints on the server as candidates. If no candidate is chosen, the
 * blueprint is looked up on the server under a unique primary ID.
 */
@ContextProvider({ ISourceProfileBlueprintMetaContext.class,
		IOnlineCandidateBlueprintsContext.class })
@ContextConsumer({ IAuthenticationContext.class,
		IBundledBlueprintMetaContext.class, IUserContext.class })
@Branches(optional = RetrieveOnlineBlueprintForBundledBlueprintInstallNewSystemProcessor.ChooseOnlineBlueprintBranch.class)
public class RetrieveOnlineBlueprintForBundledBlueprintInstallNewSystemProcessor
		extends ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// we will check for existing blueprints
		IBundledBlueprintMetaContext bundleBPctx = getContextProvider()
				.getContext(IBundledBlueprintMetaContext.class);
		// get all blueprints associated with the user
		Set<IClientBlueprintMeta> userBlueprints = getUserBlueprints(bundleBPctx
				.getBlueprintMeta());
		Set<IClientBlueprintMeta> candidatesSet = new HashSet<IClientBlueprintMeta>();
		// Here every user blueprint is a server-side candidate; a subclass may choose among them.
		scanBlueprintsForLocalVersions(userBlueprints, candidatesSet);
		ISourceProfileBlueprintMetaContext spCtx = getContextProvider()
				.getContext(ISourceProfileBlueprintMetaContext.class);
		// An empty candidate set, from no server blueprints or from the hook filtering all of them
		// out, goes straight to the fallback lookup at the end.
		if (!candidatesSet.isEmpty()) {
			if (hasBranchDefined()) {
				IOnlineCandidateBlueprintsContext candidatesContext = getContextProvider()
						.getContext(IOnlineCandidateBlueprintsContext.class);
				// Candidates are published before branching because the branch works through the
				// same context provider, and its selection is read back from this context
				// afterwards.
				candidatesContext.setBlueprints(candidatesSet);
				SequenceResult result = branch(new ChooseOnlineBlueprintBranch());
				// A JUMP carrying extra data "back" means the user left the choice, so it is
				// passed on as a back result instead of proceeding.
				if (result.getType() == SequenceResultType.JUMP
						&& "back".equals(result.getExtraData())) {
					return SequenceResult.createBack();
				}
				// With no selection, the branch result is otherwise ignored and control drops to
				// the fallback lookup below.
				if (candidatesContext.getSelectedBlueprint() != null) {
					IClientBlueprintMeta selectedBlueprint = candidatesContext
							.getSelectedBlueprint();
					// A ClientBlueprint instance is stored directly as a CLIENT source. Any other
					// meta, such as the transient entries built from the server reply, is resolved
					// by primary ID through the server lookup.
					if (selectedBlueprint instanceof ClientBlueprint) {
						spCtx.setBlueprintMeta(selectedBlueprint,
								BlueprintSource.CLIENT);
					} else {
						spCtx.setBlueprintMeta(ClientBlueprintServerLookup
								.lookupBlueprint(selectedBlueprint
										.getPrimaryID()),
								BlueprintSource.SERVER);
					}
					return SequenceResult.createNext();
				}
			} else {
				// Without the branch only a single candidate can be picked automatically; two or
				// more fall through to the fallback.
				if (candidatesSet.size() == 1) {
					IClientBlueprintMeta selectedBlueprint = candidatesSet
							.iterator().next();
					if (selectedBlueprint instanceof ClientBlueprint) {
						spCtx.setBlueprintMeta(selectedBlueprint,
								BlueprintSource.CLIENT);
					} else {
						spCtx.setBlueprintMeta(ClientBlueprintServerLookup
								.lookupBlueprint(selectedBlueprint
										.getPrimaryID()),
								BlueprintSource.SERVER);
					}
					return SequenceResult.createNext();
				}
			}
		}

		// Fallback: look up the bundled blueprint itself on the server, using the ID from
		// makePrimaryIDUnique.
		spCtx.setBlueprintMeta(ClientBlueprintServerLookup
				.lookupBlueprint(makePrimaryIDUnique(bundleBPctx
						.getBlueprintMeta())), BlueprintSource.SERVER);
		return SequenceResult.createNext();
	}

	/**
	 * Hook for adding local blueprints to the candidates set
	 */
	protected void scanBlueprintsForLocalVersions(
			Set<IClientBlueprintMeta> userBlueprints,
			Set<IClientBlueprintMeta> candidatesSet) throws CoreException {
		// Default hook: every server blueprint becomes a candidate without any check for local
		// copies.
		candidatesSet.addAll(userBlueprints);
	}

	/**
	 * Returns true if a branch has been defined (required for resolving
	 * multiple compatible blueprints )
	 */
	private boolean hasBranchDefined() {
		// An IllegalArgumentException from getSequence is taken to mean that no sequence is
		// configured for this branch ID.
		try {
			getSequence(new ChooseOnlineBlueprintBranch());
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	// The ID is changed only when it starts with "rb-" and has no dash after index 3. For example,
	// "rb-abc" gets a dash and the millisecond count appended, while "rb-abc-7" (last dash at
	// index 6) is returned unchanged.
	protected String makePrimaryIDUnique(IClientBlueprintMeta blueprintMeta) {
		// "rb-" prefixed ids without a further dash get a timestamp suffix
		if (blueprintMeta.getPrimaryID().startsWith("rb-")
				&& blueprintMeta.getPrimaryID().lastIndexOf('-') < 4) {
			return blueprintMeta.getPrimaryID() + "-"
					+ System.currentTimeMillis();
		}

		return blueprintMeta.getPrimaryID();
	}

	private Set<IClientBlueprintMeta> getUserBlueprints(
			IClientBlueprintMeta bundledContext) throws Exception {
		// retry the request a few times before giving up
		int remainingAttemptCount = 4;
		// The counter allows four request attempts in total. Each failure decrements it, the
		// fourth failure rethrows the original exception, and earlier failures wait 250 ms before
		// retrying, so at most 750 ms is spent sleeping.
		while (true) {
			MaynstallActionRequest actionRequest = new MaynstallActionRequest();
			actionRequest.setAction("getUserBlueprints");
			// The primary ID is sent without its first three characters, so it must be at least
			// three characters long or substring throws.
			actionRequest.getRequestData().setAttribute("rb-",
					bundledContext.getPrimaryID().substring(3));
			MaynstallActionResponse actionResponse = null;
			try {
				actionResponse = actionRequest.execute();
			} catch (Exception e) {
				remainingAttemptCount--;
				if (remainingAttemptCount == 0)
					throw e;
				Thread.sleep(250);
				continue;
			}

			Set<IClientBlueprintMeta> result = new HashSet<IClientBlueprintMeta>();
			Element responseData = actionResponse.getResponseData();
			// A reply without response data yields an empty set, which sends the caller to its
			// fallback lookup.
			if (responseData == null) {
				return result;
			}

			NodeList rmbXmls = responseData
					.getElementsByTagName("blueprint");
			// Each blueprint element, at any depth below the response data, becomes a transient
			// blueprint with its id attribute and a single branding entry holding its title.
			for (int i = 0; i < rmbXmls.getLength(); i++) {
				Element rbXml = (Element) rmbXmls.item(i);
				SortedSet<ClientBlueprintBranding> branding = new TreeSet<ClientBlueprintBranding>();
				ClientBlueprintBranding newBranding = new ClientBlueprintBranding();
				newBranding.setTitle(rbXml.getAttribute("title"));
				branding.add(newBranding);
				IClientBlueprintMeta blueprint = ClientBlueprintServices
						.newTransientBlueprint(rbXml.getAttribute("id"),
								branding);
				result.add(blueprint);
			}
			return result;
		}
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext ctx) {
		// Returns false for every status and leaves the error context unfilled.
		return false;
	}

	// Inner branch that shares the outer processor's context provider, so the sequence run by
	// branch() reads and writes the same candidates context.
	@BranchID("choose-online-blueprint")
	class ChooseOnlineBlueprintBranch implements IBranch {
		@Override
		public IScopedContextProvider getContextProvider() {
			return RetrieveOnlineBlueprintForBundledBlueprintInstallNewSystemProcessor.this.getContextProvider();
		}
	}

}
