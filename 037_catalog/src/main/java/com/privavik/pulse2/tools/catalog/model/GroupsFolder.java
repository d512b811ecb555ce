package com.privavik.pulse2.tools.catalog.model;

/**
 * The groups folder of the navigation tree.
 */
public class GroupsFolder extends AbstractFolder {
}
