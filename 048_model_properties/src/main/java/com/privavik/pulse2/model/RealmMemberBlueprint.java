package com.privavik.pulse2.model;

/**
 * A member's copy of a blueprint (rmb-&lt;id&gt;); it stands for the blueprint it belongs to.
 */
public class RealmMemberBlueprint extends AbstractRealmBlueprint {

	private AbstractRealmBlueprint parent;

	public AbstractRealmBlueprint getParent() {
		return parent;
	}

	public void setParent(AbstractRealmBlueprint parent) {
		this.parent = parent;
	}

	/** The blueprint this member's copy belongs to (its parent). */
	public AbstractRealmBlueprint getBlueprint() {
		return parent;
	}
}
