package com.privavik.pulse2.model;

/**
 * A blueprint a realm offers in its catalog (rb-&lt;id&gt;).
 */
public class RealmBlueprint extends AbstractRealmBlueprint {
}
