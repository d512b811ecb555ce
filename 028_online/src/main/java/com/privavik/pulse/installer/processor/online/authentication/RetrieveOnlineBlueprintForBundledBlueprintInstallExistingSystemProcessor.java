/*
 * Narrows the server-side user blueprints to the ones worth offering when installing onto an
 * existing system. For each blueprint it looks up a local copy by primary ID. An installed local
 * copy is dropped. An uninstalled local copy replaces the server entry as a candidate. A blueprint
 * with no local copy stays a server candidate.
 */
package com.privavik.pulse.installer.processor.online.authentication;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

@ContextConsumer({ IInstalledBlueprintsContext.class })
public class RetrieveOnlineBlueprintForBundledBlueprintInstallExistingSystemProcessor
		extends
		RetrieveOnlineBlueprintForBundledBlueprintInstallNewSystemProcessor {

	@Override
	protected void scanBlueprintsForLocalVersions(
			Set<IClientBlueprintMeta> userBlueprints,
			Set<IClientBlueprintMeta> candidatesSet) throws CoreException {
		Set<?> installedBlueprints = getContextProvider()
				.getContext(IInstalledBlueprintsContext.class)
				.getInstalledBlueprints();

		for (Iterator<IClientBlueprintMeta> bpIt = userBlueprints.iterator(); bpIt
				.hasNext();) {
			IClientBlueprintMeta meta = bpIt.next();
			ClientBlueprint localBlueprint = null;
			// When the installed-blueprints context yields null, no local lookup is done and every
			// user blueprint is added unchanged.
			if (installedBlueprints != null) {
				try {
					localBlueprint = ClientBlueprintServices.getLocalBlueprint(
							meta.getPrimaryID(), new NullProgressMonitor());
				} catch (java.io.IOException e) {
					// I/O failures are wrapped as CoreException, the hook's declared exception.
					throw new CoreException(CommonExecActivator.createErrorStatus(e));
				}
			}
			if (localBlueprint != null) {
				if (!localBlueprint.isInstalled()) {
					candidatesSet.add(localBlueprint);
				}
			} else {
				candidatesSet.add(meta);
			}
		}
	}

}
