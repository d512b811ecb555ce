/*
 * Kinds of change a software diff item records. Each carries a capitalized label, which the update
 * servlet puts before "of <software name>" in change lists.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff;

public enum JetbrainsPackageDiffOperation {
    /**
     * Addition
     */
    ADDITION("Addition"),
    /**
     * Removal
     */
    REMOVAL("Removal"),
    /**
     * Upgrade
     */
    UPGRADE("Upgrade");

    private final String description;

    private JetbrainsPackageDiffOperation(String description) {
        this.description = description;
    }

    /**
     * Get description
     */
    public String getDescription() {
        return description;
    }
}
