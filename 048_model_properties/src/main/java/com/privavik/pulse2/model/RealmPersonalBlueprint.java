package com.privavik.pulse2.model;

/**
 * A blueprint a user of the realm made for themselves (rpb-&lt;id&gt;).
 */
public class RealmPersonalBlueprint extends AbstractRealmBlueprint {
}
