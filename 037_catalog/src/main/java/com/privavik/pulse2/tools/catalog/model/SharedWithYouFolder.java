package com.privavik.pulse2.tools.catalog.model;

/**
 * The shared-with-you folder of the navigation tree.
 */
public class SharedWithYouFolder extends AbstractFolder {
}
