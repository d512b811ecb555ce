package com.privavik.pulse2.model;

/**
 * What a realm catalog lists, flat or as a tree: blueprints or software.
 */
public enum RealmCatalogType {
	BLUEPRINTS_FLAT, BLUEPRINTS_TREE, SOFTWARE_FLAT, SOFTWARE_TREE
}
