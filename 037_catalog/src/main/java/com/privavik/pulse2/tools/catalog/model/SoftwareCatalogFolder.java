package com.privavik.pulse2.tools.catalog.model;

/**
 * A software catalog in the navigation tree, flat or tree style, with its categories.
 */
public class SoftwareCatalogFolder extends AbstractCatalogFolder {
}
