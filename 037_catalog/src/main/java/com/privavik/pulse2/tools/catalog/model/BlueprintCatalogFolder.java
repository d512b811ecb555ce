package com.privavik.pulse2.tools.catalog.model;

/**
 * A blueprint catalog in the navigation tree, flat or tree style, with its categories.
 */
public class BlueprintCatalogFolder extends AbstractCatalogFolder {
}
