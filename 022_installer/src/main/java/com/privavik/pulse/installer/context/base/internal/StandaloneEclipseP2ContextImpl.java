/*
 * Holds the p2 state gathered for a standalone Eclipse install in the shared context data: the
 * profile, the Eclipse version, the provisioning plan, the target model and the client blueprint.
 * Each accessor pair reads or writes one key, with a cast on the way out and no defaults, checks
 * or derived values. The order in which these values are filled is therefore left entirely to the
 * callers.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.Version;

public class StandaloneEclipseP2ContextImpl extends TypedContext implements
        IStandaloneEclipseP2Context {
    private static final String PROFILE = "profile";
    private static final String VERSION = "version";
    private static final String PLAN = "plan";
    private static final String TARGET = "target";
    private static final String BLUEPRINT = "blueprint";

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public IProfile getProfile() {
        return (IProfile) data.getData(PROFILE);
    }

    @Override
    public void setProfile(IProfile profile) {
        data.setData(PROFILE, profile);
    }

    @Override
    public Version getEclipseVersion() {
        return (Version) data.getData(VERSION);
    }

    @Override
    public void setEclipseVersion(Version version) {
        data.setData(VERSION, version);
    }

    @Override
    public void setPlan(IProvisioningPlan plan) {
        // The plan is stored as given; nothing here checks that it belongs to the stored profile.
        data.setData(PLAN, plan);
    }

    @Override
    public IProvisioningPlan getPlan() {
        return (IProvisioningPlan) data.getData(PLAN);
    }

    @Override
    public MEclipseTarget getEclipseTarget() {
        return (MEclipseTarget) data.getData(TARGET);
    }

    @Override
    public void setEclipseTarget(MEclipseTarget eclipseTarget) {
        data.setData(TARGET, eclipseTarget);
    }

    @Override
    public ClientBlueprint getBlueprint() {
        return (ClientBlueprint) data.getData(BLUEPRINT);
    }

    @Override
    public void setBlueprint(ClientBlueprint blueprint) {
        data.setData(BLUEPRINT, blueprint);
    }
}
