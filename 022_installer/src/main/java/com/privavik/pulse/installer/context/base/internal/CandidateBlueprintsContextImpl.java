package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ICandidateBlueprintsContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the installed blueprints this installer can act on, and which of them
 * are up to date or upgradable, in this context's data; each is null until set.
 */
public class CandidateBlueprintsContextImpl extends TypedContext implements ICandidateBlueprintsContext {

	private static final String CANDIDATES = "candidates";
	private static final String UP_TO_DATE = "up_to_date";
	private static final String UPGRADABLE = "upgradable";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@SuppressWarnings("unchecked")
	public Set<ClientBlueprint> getCandidateBluperints() {
		return (Set<ClientBlueprint>) data.getData(CANDIDATES);
	}

	public void setCandidateBlueprints(Set<ClientBlueprint> blueprints) {
		data.setData(CANDIDATES, blueprints);
	}

	@SuppressWarnings("unchecked")
	public Set<ClientBlueprint> getUpToDateBlueprints() {
		return (Set<ClientBlueprint>) data.getData(UP_TO_DATE);
	}

	public void setUpToDateBlueprints(Set<ClientBlueprint> blueprints) {
		data.setData(UP_TO_DATE, blueprints);
	}

	@SuppressWarnings("unchecked")
	public Set<ClientBlueprint> getUpgradableBlueprints() {
		return (Set<ClientBlueprint>) data.getData(UPGRADABLE);
	}

	public void setUpgradableBlueprints(Set<ClientBlueprint> blueprints) {
		data.setData(UPGRADABLE, blueprints);
	}
}
