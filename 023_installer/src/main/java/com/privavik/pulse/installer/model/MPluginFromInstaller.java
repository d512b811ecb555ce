/*
 * Serializable holder for one sorted set of software entries, exposed through a plain setter and
 * getter.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MPluginFromInstaller implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private SortedSet<MSoftware> software;

    public void setSoftware( SortedSet<MSoftware> software ) {
        this.software = software;
    }
    
    public SortedSet<MSoftware> getSoftware() {
        return this.software;
    }
}
