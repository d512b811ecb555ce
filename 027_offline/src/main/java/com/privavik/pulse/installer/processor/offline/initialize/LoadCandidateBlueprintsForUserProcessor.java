/*
 * Narrows the inherited candidate search to installed blueprints that contain the bundled primary
 * ID and also belong to the authenticated user. The parent run method calls this override and then
 * splits its result into up-to-date and upgradable sets.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists available blueprints
 */
@ContextConsumer({IAuthenticationContext.class})
public class LoadCandidateBlueprintsForUserProcessor extends LoadCandidateBlueprintsProcessor {

    @Override
    protected Set<ClientBlueprint> getCandidateBlueprints(String primaryID) {
        Set<ClientBlueprint> candidates = new HashSet<ClientBlueprint>();

        // The user ID is read from the authentication response, so that response must already be
        // present in the context when this step runs.
        int userDBID = getContextProvider().getContext(IAuthenticationContext.class).getResponse().getUserDBID();

        Set<ClientBlueprint> installedBlueprints = getContextProvider().getContext(IInstalledBlueprintsContext.class)
            .getInstalledBlueprints();
        if (installedBlueprints != null) {
            for (ClientBlueprint clientBlueprint : installedBlueprints) {
                // Both tests must pass: a blueprint that contains the ID but is owned by user 7,
                // when userDBID is 3, is skipped.
                if (clientBlueprint.containsID(primaryID) && clientBlueprint.getUserID() == userDBID) {
                    candidates.add(clientBlueprint);
                }
            }
        }

        return candidates;
    }

}
