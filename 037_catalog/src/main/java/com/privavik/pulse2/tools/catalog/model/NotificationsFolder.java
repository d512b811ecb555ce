package com.privavik.pulse2.tools.catalog.model;

/**
 * The notifications folder of the navigation tree.
 */
public class NotificationsFolder extends AbstractFolder {
}
