package com.privavik.pulse2.model;

/**
 * A realm blueprint customized (rcb-&lt;id&gt;): its own settings over the blueprint it customizes.
 */
public class RealmCustomizedBlueprint extends AbstractRealmBlueprint {

	private RealmBlueprint blueprint;

	public RealmBlueprint getBlueprint() {
		return blueprint;
	}

	public void setBlueprint(RealmBlueprint blueprint) {
		this.blueprint = blueprint;
	}
}
