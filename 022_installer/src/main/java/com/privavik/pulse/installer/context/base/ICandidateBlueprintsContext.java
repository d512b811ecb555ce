/*
 * Declares a typed context that holds three sets of ClientBlueprint: candidate, up-to-date and
 * upgradable blueprints. Each set has its own getter and setter, and the interface places no rule
 * linking the three.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public interface ICandidateBlueprintsContext extends ITypedContext {
    public Set<ClientBlueprint> getCandidateBluperints();
    public void setCandidateBlueprints(Set<ClientBlueprint> blueprints);
    
    public void setUpToDateBlueprints(Set<ClientBlueprint> blueprints);
    public Set<ClientBlueprint> getUpToDateBlueprints();

    public void setUpgradableBlueprints(Set<ClientBlueprint> blueprints);
    public Set<ClientBlueprint> getUpgradableBlueprints();
}
